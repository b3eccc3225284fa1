// Stand-in of the host scheduler's plan DAO over sch_schedule.
package kd.bos.schedule.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class ScheduleDao {
    /** The jobs of a plan: its job, none when it has none. */
    public List<String> getJobIdByScheduleId(String scheduleId) {
        List<String> ids = new ArrayList<>();
        for (DynamicObject plan : Store.load("sch_schedule", new QFilter("id", "=", scheduleId).toArray(), null)) {
            DynamicObject job = plan.getDynamicObject("job");
            if (job != null) {
                ids.add(job.getString("id"));
            }
        }
        return ids;
    }
}
