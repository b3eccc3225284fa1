// Stand-in of the host platform's interface kd.bos.operationcollect.CbsOperationCollectService:
// a provider of telemetry entries, found through ServiceLoader.
package kd.bos.operationcollect;

import java.util.List;

public interface CbsOperationCollectService {
    List<CollectInfo> collect();
}
