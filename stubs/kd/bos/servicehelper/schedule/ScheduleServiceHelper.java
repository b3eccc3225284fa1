// Stand-in of the host platform's class kd.bos.servicehelper.schedule.ScheduleServiceHelper: hands
// jobs to the scheduler, which runs in process.
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.JobInfo;
import kd.bos.standin.Journal;

public class ScheduleServiceHelper {
    /** Hands the job to the scheduler to run now. */
    public static void dispatch(JobInfo job) {
        Journal.add("dispatched job " + job.getId() + " of plan " + job.getScheduleId());
    }
}
