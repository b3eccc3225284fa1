package kd.bos.cbs.plugin.kdtx.form;

import java.sql.Timestamp;

/**
 * One branch of a transaction in the branch-params form: its id, sequence, status and start time.
 */
public class DtxBranchInfo {
    /**
     * Nothing here validates the fields. Unset ones stay null for the id and start time, and 0 for
     * seq and status.
     */
    private String branchId;

    private int seq;

    private int status;

    private Timestamp startTime;

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Timestamp getStartTime() {
        return startTime;
    }

    public void setStartTime(Timestamp startTime) {
        this.startTime = startTime;
    }
}
