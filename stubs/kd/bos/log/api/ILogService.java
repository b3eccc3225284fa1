// Stand-in of the host platform's interface kd.bos.log.api.ILogService: the operation log.
package kd.bos.log.api;

import java.util.List;

public interface ILogService {
    void addLog(AppLogInfo logInfo);

    void addBatchLog(List<AppLogInfo> logInfos);
}
