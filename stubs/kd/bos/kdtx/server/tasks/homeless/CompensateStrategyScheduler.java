// Stand-in of the host platform's class kd.bos.kdtx.server.tasks.homeless.CompensateStrategyScheduler:
// the retry scheduler, in memory. A scene's plan is the express of the strategy assigned to it.
package kd.bos.kdtx.server.tasks.homeless;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.standin.Journal;

public class CompensateStrategyScheduler {
    private static final Map<Long, String> PLANS = new ConcurrentHashMap<>();

    /** Plans the scene's retries by its assigned strategy's express, or drops its plan when none is assigned. */
    public void updateScheduleTask(long sceneId) {
        String express = DB.query(DBRoute.basedata, "select s.fexpress from t_cbs_dtx_retry_assign a join t_cbs_dtx_retry_strategy s"
                + " on s.fid = a.fstrategy_id where a.ftarget_id = ? and a.fassign_type = 0", new Object[]{sceneId},
                rs -> rs.next() ? rs.getString(1) : null);
        if (express == null) {
            PLANS.remove(sceneId);
            Journal.add("retry schedule of scene " + sceneId + " dropped");
        } else {
            PLANS.put(sceneId, express);
            Journal.add("retry schedule of scene " + sceneId + ": " + express);
        }
    }

    public static Map<Long, String> plans() {
        return PLANS;
    }
}
