// Stand-in of the host platform's class kd.bos.kdtx.common.entity.TxRetryInfo: a global transaction as the engine lists it.
package kd.bos.kdtx.common.entity;

import java.util.Date;

public class TxRetryInfo {
    private String xid;
    private Integer status;
    private Integer secondStatus;
    private Date txCreatedTime;
    private Long txSceneId;
    private Integer taskCommitRetryCount;
    private Integer taskRollbackRetryCount;
    private Integer manCommitRetryCount;
    private Integer manRollbackRetryCount;
    private String txDesc;
    private String txType;
    private String mode;
    private String parentXid;
    private Integer secondBranchSeq;
    private Integer compensateStatus;

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getSecondStatus() {
        return secondStatus;
    }

    public void setSecondStatus(Integer secondStatus) {
        this.secondStatus = secondStatus;
    }

    public Date getTxCreatedTime() {
        return txCreatedTime;
    }

    public void setTxCreatedTime(Date txCreatedTime) {
        this.txCreatedTime = txCreatedTime;
    }

    public Long getTxSceneId() {
        return txSceneId;
    }

    public void setTxSceneId(Long txSceneId) {
        this.txSceneId = txSceneId;
    }

    public Integer getTaskCommitRetryCount() {
        return taskCommitRetryCount;
    }

    public void setTaskCommitRetryCount(Integer taskCommitRetryCount) {
        this.taskCommitRetryCount = taskCommitRetryCount;
    }

    public Integer getTaskRollbackRetryCount() {
        return taskRollbackRetryCount;
    }

    public void setTaskRollbackRetryCount(Integer taskRollbackRetryCount) {
        this.taskRollbackRetryCount = taskRollbackRetryCount;
    }

    public Integer getManCommitRetryCount() {
        return manCommitRetryCount;
    }

    public void setManCommitRetryCount(Integer manCommitRetryCount) {
        this.manCommitRetryCount = manCommitRetryCount;
    }

    public Integer getManRollbackRetryCount() {
        return manRollbackRetryCount;
    }

    public void setManRollbackRetryCount(Integer manRollbackRetryCount) {
        this.manRollbackRetryCount = manRollbackRetryCount;
    }

    public String getTxDesc() {
        return txDesc;
    }

    public void setTxDesc(String txDesc) {
        this.txDesc = txDesc;
    }

    public String getTxType() {
        return txType;
    }

    public void setTxType(String txType) {
        this.txType = txType;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getParentXid() {
        return parentXid;
    }

    public void setParentXid(String parentXid) {
        this.parentXid = parentXid;
    }

    public Integer getSecondBranchSeq() {
        return secondBranchSeq;
    }

    public void setSecondBranchSeq(Integer secondBranchSeq) {
        this.secondBranchSeq = secondBranchSeq;
    }

    public Integer getCompensateStatus() {
        return compensateStatus;
    }

    public void setCompensateStatus(Integer compensateStatus) {
        this.compensateStatus = compensateStatus;
    }
}
