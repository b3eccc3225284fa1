// Stand-in of the host platform's class kd.bos.util.StringUtils: the same checks as the data
// entity's StringUtils.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
    /** Whether the text is digits only (and not empty). */
    public static boolean isNumericString(String s) {
        return s != null && s.matches("\\d+");
    }
}
