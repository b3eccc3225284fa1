// Stand-in of the host scheduler's object factory: its schedule and job DAOs.
package kd.bos.schedule.dao;

public class ObjectFactory {
    private final ScheduleDao scheduleDao = new ScheduleDao();
    private final JobDao jobDao = new JobDao();

    public ScheduleDao getScheduleDao() {
        return scheduleDao;
    }

    public JobDao getJobDao() {
        return jobDao;
    }
}
