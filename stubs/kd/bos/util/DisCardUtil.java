// Stand-in of the host platform's class kd.bos.util.DisCardUtil: marks a value or an exception as
// deliberately dropped.
package kd.bos.util;

public class DisCardUtil {
    public static void discard() {
    }
}
