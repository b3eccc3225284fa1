// Stand-in of the host platform's class kd.bos.xdb.service.ActionUtil.
package kd.bos.xdb.service;

public final class ActionUtil {
    private ActionUtil() {
    }

    public static String joinArray(String[] values, String separator) {
        return String.join(separator, values);
    }
}
