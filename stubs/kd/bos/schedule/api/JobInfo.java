// Stand-in of the host platform's class kd.bos.schedule.api.JobInfo: a job of the scheduler.
package kd.bos.schedule.api;

public class JobInfo {
    private String id;
    private String scheduleId;
    private ScheduleMsgInfo scheduleMsgInfo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public ScheduleMsgInfo getScheduleMsgInfo() {
        return scheduleMsgInfo;
    }

    public void setScheduleMsgInfo(ScheduleMsgInfo scheduleMsgInfo) {
        this.scheduleMsgInfo = scheduleMsgInfo;
    }
}
