// Stand-in of the host platform's class kd.bos.xdb.service.ActionUtil: small text helpers.
package kd.bos.xdb.service;

public final class ActionUtil {
    private ActionUtil() {
    }

    public static String joinArray(String[] values, String delim) {
        return String.join(delim, values);
    }
}
