// Stand-in of the host platform's class kd.bos.xdb.XDBManagerUtil.
package kd.bos.xdb;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public class XDBManagerUtil {
    /** Whether the fast index fields may be set: some are picked and they differ from the current ones. */
    public static boolean validateFastIndexConfigurable(String fastIndex, String lastFastIndex) {
        Set<String> fields = fields(fastIndex);
        return !fields.isEmpty() && !fields.equals(fields(lastFastIndex));
    }

    private static Set<String> fields(String list) {
        Set<String> fields = new TreeSet<>();
        if (list != null) {
            Arrays.stream(list.split(",")).map(String::trim).filter(f -> !f.isEmpty()).forEach(fields::add);
        }
        return fields;
    }
}
