// Stand-in of the host platform's class kd.bos.schedule.api.JobInfo: a job (sch_job) as the scheduler runs it.
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {
    private String id;
    private String number;
    private String taskClassname;
    private Map<String, Object> params;
    private String runByUserId;
    private String scheduleId;
    private ScheduleMsgInfo scheduleMsgInfo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public String getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(String runByUserId) {
        this.runByUserId = runByUserId;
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
