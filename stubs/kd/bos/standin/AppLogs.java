// Part of the stand-in host: the operation log, kept in memory and shown by the launcher.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

/**
 * Logs live only in this process's memory; each is also echoed to the journal.
 */
public final class AppLogs implements ILogService {
    public static final AppLogs SERVICE = new AppLogs();
    private final List<AppLogInfo> logs = new ArrayList<>();

    private AppLogs() {
    }

    public synchronized List<AppLogInfo> all() {
        return new ArrayList<>(logs);
    }

    @Override
    public synchronized void addLog(AppLogInfo logInfo) {
        logs.add(logInfo);
        Journal.add("log " + logInfo.getBizObjID() + " " + logInfo.getOpName() + ": " + logInfo.getOpDescription());
    }

    @Override
    public synchronized void addBatchLog(List<AppLogInfo> logInfos) {
        for (AppLogInfo info : logInfos) {
            addLog(info);
        }
    }
}
