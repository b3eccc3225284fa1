// Stand-in of the host platform's class kd.bos.dataentity.resource.ResManager: the stand-in has no
// translated resources, so every text is its default, with its arguments put in ({0} or %s style).
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return text.contains("{0}") ? MessageFormat.format(text, args) : String.format(text, args);
    }
}
