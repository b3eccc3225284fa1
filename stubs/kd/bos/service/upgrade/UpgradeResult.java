// Stand-in of the host platform's class kd.bos.service.upgrade.UpgradeResult: what an upgrade step reports.
package kd.bos.service.upgrade;

public class UpgradeResult {
    private boolean success;
    private String el;
    private String log;
    private String errorInfo;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    @Override
    public String toString() {
        return "success=" + success + ", level=" + el + ", log=" + log + (errorInfo == null ? "" : ", error=" + errorInfo);
    }
}
