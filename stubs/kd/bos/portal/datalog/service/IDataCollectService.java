// Stand-in of the host platform's interface kd.bos.portal.datalog.service.IDataCollectService: the
// host's data collection asks each registered implementation for its data.
package kd.bos.portal.datalog.service;

import java.util.List;
import java.util.Map;

public interface IDataCollectService {
    Map<String, Object> collectData();

    List<Map<String, Object>> collectBatchData();
}
