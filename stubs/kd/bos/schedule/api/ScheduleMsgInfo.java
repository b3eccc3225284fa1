// Stand-in of the host platform's class kd.bos.schedule.api.ScheduleMsgInfo: a plan's notification settings.
package kd.bos.schedule.api;

public class ScheduleMsgInfo {
    private long schPrincipal;
    private long msgreceiver;
    private boolean failNotify;
    private boolean successNotify;
    private String notifyType;
    private String msgContent;
    private boolean timeOut;

    public void setSchPrincipal(long schPrincipal) {
        this.schPrincipal = schPrincipal;
    }

    public void setMsgreceiver(long msgreceiver) {
        this.msgreceiver = msgreceiver;
    }

    public void setFailNotify(boolean failNotify) {
        this.failNotify = failNotify;
    }

    public void setSuccessNotify(boolean successNotify) {
        this.successNotify = successNotify;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public void setTimeOut(boolean timeOut) {
        this.timeOut = timeOut;
    }

    public boolean isFailNotify() {
        return failNotify;
    }
}
