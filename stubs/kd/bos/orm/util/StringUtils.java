// Stand-in of the host platform's class kd.bos.orm.util.StringUtils.
package kd.bos.orm.util;

public class StringUtils {
    /** Whether a value is null or its text is empty. */
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
