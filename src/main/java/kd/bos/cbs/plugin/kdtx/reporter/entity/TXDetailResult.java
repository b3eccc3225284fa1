/*
 * Plain holder filled through setters and read through getters, with no checks. Any field left
 * unset stays null.
 */
package kd.bos.cbs.plugin.kdtx.reporter.entity;

import java.sql.Timestamp;

/**
 * One transaction of the detail report: its xid, scene name and creation time.
 */
public class TXDetailResult {
    private String xid;

    private String sceneName;

    /**
     * java.sql.Timestamp also keeps nanoseconds beyond the milliseconds of java.util.Date.
     */
    private Timestamp createTime;

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }
}
