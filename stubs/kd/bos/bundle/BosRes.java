// Stand-in of the host platform's class kd.bos.bundle.BosRes: the stand-in has no translated
// resources, so every text is its default, with its arguments put in (%s style).
package kd.bos.bundle;

public class BosRes {
    public static String get(String project, String resourceId, String text, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
