// Stand-in of the host platform's interface kd.bos.algox.monitor.AlgoXJobMonitor: keeps what is known
// of the algox jobs and links to their detail pages.
package kd.bos.algox.monitor;

import java.util.Map;

public interface AlgoXJobMonitor {
    String getJobDetailUrl(Object jobId);

    void save(Object jobID, Map<String, Object> dataMap);
}
