// Stand-in of the host platform's class kd.bos.schedule.api.ScheduleMsgInfo: who hears of a job's
// result, and how.
package kd.bos.schedule.api;

public class ScheduleMsgInfo {
    private Long schPrincipal;
    private Long msgreceiver;
    private boolean failNotify;
    private boolean successNotify;
    private String notifyType;
    private String msgContent;
    private boolean timeOut;

    public Long getSchPrincipal() {
        return schPrincipal;
    }

    public void setSchPrincipal(Long schPrincipal) {
        this.schPrincipal = schPrincipal;
    }

    public Long getMsgreceiver() {
        return msgreceiver;
    }

    public void setMsgreceiver(Long msgreceiver) {
        this.msgreceiver = msgreceiver;
    }

    public boolean isFailNotify() {
        return failNotify;
    }

    public void setFailNotify(boolean failNotify) {
        this.failNotify = failNotify;
    }

    public boolean isSuccessNotify() {
        return successNotify;
    }

    public void setSuccessNotify(boolean successNotify) {
        this.successNotify = successNotify;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public boolean isTimeOut() {
        return timeOut;
    }

    public void setTimeOut(boolean timeOut) {
        this.timeOut = timeOut;
    }
}
