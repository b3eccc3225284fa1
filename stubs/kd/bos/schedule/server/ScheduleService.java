// Stand-in of the host platform's class kd.bos.schedule.server.ScheduleService: the job scheduler. The host's
// is coordinated across machines; this one runs in process over the plans (sch_schedule) and jobs
// (sch_job) of the stand-in's database. A dispatched job is queued and runs once the command that
// dispatched it has finished (runDispatched); firePlan does what the scheduler does at a plan's time.
package kd.bos.schedule.server;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.dao.ObjectFactory;
import kd.bos.standin.Journal;
import kd.bos.standin.Store;

public class ScheduleService {
    private static final ScheduleService INSTANCE = new ScheduleService();
    private final ObjectFactory objectFactory = new ObjectFactory();
    private final List<JobInfo> queue = new ArrayList<>();

    public static ScheduleService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    public synchronized void dispatch(JobInfo job) {
        queue.add(job);
        Journal.add("job " + job.getNumber() + " dispatched");
    }

    /** Runs the jobs dispatched so far, in order. */
    public void runDispatched() {
        while (true) {
            JobInfo job;
            synchronized (this) {
                if (queue.isEmpty()) {
                    return;
                }
                job = queue.remove(0);
            }
            run(job);
        }
    }

    /** Fires a plan as the scheduler does at its time: an enabled plan within its start and end dispatches its jobs. */
    public boolean firePlan(String planId) {
        DynamicObject plan = Store.loadSingle(planId, "sch_schedule");
        if (plan == null) {
            throw new IllegalArgumentException("no plan " + planId);
        }
        Date now = new Date();
        Date start = plan.getDate("starttime");
        Date end = plan.getDate("endtime");
        if (!"1".equals(plan.getString("status")) || (start != null && start.after(now)) || (end != null && end.before(now))) {
            Journal.add("plan " + plan.getString("number") + " is not due (disabled or outside its start and end)");
            return false;
        }
        for (String jobId : objectFactory.getScheduleDao().getJobIdByScheduleId(planId)) {
            JobInfo job = objectFactory.getJobDao().get(jobId);
            job.setScheduleId(planId);
            dispatch(job);
        }
        runDispatched();
        return true;
    }

    private void run(JobInfo job) {
        try {
            Task task = (Task) TypesContainer.createInstance(job.getTaskClassname());
            task.execute(RequestContext.get(), job.getParams());
            Journal.add("job " + job.getNumber() + " ran " + job.getTaskClassname());
        } catch (RuntimeException e) {
            Journal.add("job " + job.getNumber() + " failed: " + e);
        }
    }
}
