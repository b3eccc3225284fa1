// Stand-in of the host platform's class kd.bos.bundle.BosRes: the stand-in has no translated
// resources, so a text is its default, with its arguments put in.
package kd.bos.bundle;

import kd.bos.dataentity.resource.ResManager;

public class BosRes {
    public static String get(String project, String key, String defaultText, Object... args) {
        return ResManager.loadKDString(defaultText, key, project, args);
    }
}
