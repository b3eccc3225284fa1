// Stand-in of the host platform's class kd.bos.algox.monitor.AlgoXJobMonitorFactory: the monitor the
// host finds through META-INF/services/kd.bos.algox.monitor.AlgoXJobMonitor.
package kd.bos.algox.monitor;

import java.util.Iterator;
import java.util.ServiceLoader;

public class AlgoXJobMonitorFactory {
    private static AlgoXJobMonitor monitor;

    public static synchronized AlgoXJobMonitor getAlgoXJobMonitor() {
        if (monitor == null) {
            Iterator<AlgoXJobMonitor> found = ServiceLoader.load(AlgoXJobMonitor.class).iterator();
            if (!found.hasNext()) {
                throw new IllegalStateException("no algox job monitor is registered");
            }
            monitor = found.next();
        }
        return monitor;
    }
}
