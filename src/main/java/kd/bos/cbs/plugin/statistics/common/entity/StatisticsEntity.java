package kd.bos.cbs.plugin.statistics.common.entity;

import java.util.Date;

/**
 * One statistics record (bos_cbs_shard_statistic): the entity it counts, when it was created, and
 * how often the periodic run has counted it since.
 */
public class StatisticsEntity {

    private long id;

    private String entityNumber;

    private Date createTime;

    /**
     * version is 0 until set, and nothing in this class increments it.
     */
    private long version;

    private Date modifyTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    /**
     * The Date objects are stored and returned as given, not copied, so a caller that mutates one
     * changes this record.
     */
    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
