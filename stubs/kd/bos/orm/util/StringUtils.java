// Stand-in of the host platform's class kd.bos.orm.util.StringUtils: the same checks as the data
// entity's StringUtils.
package kd.bos.orm.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
    /** Whether a value is null or its text is empty. */
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
