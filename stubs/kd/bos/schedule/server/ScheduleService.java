// Stand-in of the host platform's class kd.bos.schedule.server.ScheduleService: the scheduler's
// stores of plans (sch_schedule) and jobs (sch_job).
package kd.bos.schedule.server;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;

public class ScheduleService {
    private static final ScheduleService INSTANCE = new ScheduleService();
    private final ObjectFactory objectFactory = new ObjectFactory();

    public static ScheduleService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    /** The scheduler's data access objects. */
    public static class ObjectFactory {
        private final ScheduleDao scheduleDao = new ScheduleDao();
        private final JobDao jobDao = new JobDao();

        public ScheduleDao getScheduleDao() {
            return scheduleDao;
        }

        public JobDao getJobDao() {
            return jobDao;
        }
    }

    /** The plans. */
    public static class ScheduleDao {
        /** The job of the plan, as a list (empty when the plan has none). */
        public List<String> getJobIdByScheduleId(String scheduleId) {
            List<String> ids = new ArrayList<>();
            DynamicObject plan = ORM.create().queryOne("sch_schedule", new QFilter("id", "=", scheduleId).toArray());
            if (plan != null && plan.getDynamicObject("job") != null) {
                ids.add(plan.getDynamicObject("job").getString("id"));
            }
            return ids;
        }
    }

    /** The jobs. */
    public static class JobDao {
        public JobInfo get(String jobId) {
            JobInfo job = new JobInfo();
            job.setId(jobId);
            return job;
        }
    }
}
