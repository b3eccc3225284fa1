// Stand-in of the host platform's class kd.bos.dts.service.DtsMQueueDefManager: the queues of the
// data-transfer service.
package kd.bos.dts.service;

import java.util.LinkedHashSet;
import java.util.Set;

public class DtsMQueueDefManager {
    public static final String INIT_CONFIG_QUEUE = "kd.bos.service.dts.init_config_queue";

    public static Set<String> getCurrentDtsQueueNames() {
        Set<String> names = new LinkedHashSet<>();
        names.add(INIT_CONFIG_QUEUE);
        return names;
    }
}
