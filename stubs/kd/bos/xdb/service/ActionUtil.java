// Stand-in of the host platform's class kd.bos.xdb.service.ActionUtil.
package kd.bos.xdb.service;

public class ActionUtil {
    public static String joinArray(Object[] values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object v : values) {
            sb.append(sb.length() == 0 ? "" : separator).append(v);
        }
        return sb.toString();
    }
}
