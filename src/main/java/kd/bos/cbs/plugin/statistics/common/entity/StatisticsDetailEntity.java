package kd.bos.cbs.plugin.statistics.common.entity;

import java.util.Date;

/**
 * One statistics run of an entity (bos_cbs_shard_stat_detail): its total row count and when it ran.
 */
public class StatisticsDetailEntity {

    private long totalCount;

    private String entityNumber;

    private Date createTime;

    /**
     * totalCount is 0 until set. getCreateTime returns the stored Date itself, so changing that
     * Date changes this object.
     */
    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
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
}
