/*
 * Holds one shared scheduler instance and asks it to update the schedule task of each scene id it
 * is given.
 */
package kd.bos.cbs.plugin.kdtx.rpt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.kdtx.server.tasks.homeless.CompensateStrategyScheduler;

/**
 * 补偿策略分配时通知逻辑
 */
public class DtxCompensateStrategyNotifier {

    private static CompensateStrategyScheduler strategyScheduler = new CompensateStrategyScheduler();

    /**
     * Inserted ids are processed before deleted ones. Null lists are skipped, and an id present in
     * both lists is updated twice.
     */
    public static void notifyScheduleTask(List<Long> insertSceneIds, List<Long> deleteISceneIds) {
        List<Long> ids = new ArrayList<>();
        if (insertSceneIds != null) {
            ids.addAll(insertSceneIds);
        }
        if (deleteISceneIds != null) {
            ids.addAll(deleteISceneIds);
        }
        for (long l : ids) {
            strategyScheduler.updateScheduleTask(l);
        }
    }

}
