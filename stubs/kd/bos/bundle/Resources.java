// Stand-in of the host platform's class kd.bos.bundle.Resources: the stand-in has no translated
// resources, so a text is its default, or its key when it has none.
package kd.bos.bundle;

public class Resources {
    public static String get(String project, String key, String defaultText, Object... args) {
        return BosRes.get(project, key, defaultText == null ? key : defaultText, args);
    }
}
