// Stand-in of the host platform's class kd.bos.kdtx.sdk.param.BaseListTxLogParam: the filter of a log list.
package kd.bos.kdtx.sdk.param;

public class BaseListTxLogParam {
    private String xid;
    private long txSceneId;
    private String startTimeFrom;
    private String startTimeTo;
    private String branchXid;
    private String branchDesc;
    private String branchClazz;
    private int actionType;
    private int triggerType;
    private int status;
    private int start;
    private int limit;
    private boolean splitPage;

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public long getTxSceneId() {
        return txSceneId;
    }

    public void setTxSceneId(long txSceneId) {
        this.txSceneId = txSceneId;
    }

    public String getStartTimeFrom() {
        return startTimeFrom;
    }

    public void setStartTimeFrom(String startTimeFrom) {
        this.startTimeFrom = startTimeFrom;
    }

    public String getStartTimeTo() {
        return startTimeTo;
    }

    public void setStartTimeTo(String startTimeTo) {
        this.startTimeTo = startTimeTo;
    }

    public String getBranchXid() {
        return branchXid;
    }

    public void setBranchXid(String branchXid) {
        this.branchXid = branchXid;
    }

    public String getBranchDesc() {
        return branchDesc;
    }

    public void setBranchDesc(String branchDesc) {
        this.branchDesc = branchDesc;
    }

    public String getBranchClazz() {
        return branchClazz;
    }

    public void setBranchClazz(String branchClazz) {
        this.branchClazz = branchClazz;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public int getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(int triggerType) {
        this.triggerType = triggerType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public boolean isSplitPage() {
        return splitPage;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public BaseListTxLogParam() {
    }

    public BaseListTxLogParam(String xid, long txSceneId, String startTimeFrom, String startTimeTo, String branchXid, String branchDesc, String branchClazz, int actionType, int triggerType, int status, int start, int limit, boolean splitPage) {
        this.xid = xid;
        this.txSceneId = txSceneId;
        this.startTimeFrom = startTimeFrom;
        this.startTimeTo = startTimeTo;
        this.branchXid = branchXid;
        this.branchDesc = branchDesc;
        this.branchClazz = branchClazz;
        this.actionType = actionType;
        this.triggerType = triggerType;
        this.status = status;
        this.start = start;
        this.limit = limit;
        this.splitPage = splitPage;
    }
}
