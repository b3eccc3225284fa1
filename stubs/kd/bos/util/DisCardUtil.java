// Stand-in of the host platform's class kd.bos.util.DisCardUtil: marks a value or an exception that
// the code leaves unused on purpose.
package kd.bos.util;

public final class DisCardUtil {
    private DisCardUtil() {
    }

    public static void discard() {
    }
}
