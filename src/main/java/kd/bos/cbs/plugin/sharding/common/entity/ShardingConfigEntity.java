/*
 * Mutable holder for one sharding archive configuration: entity number, sharding field text,
 * strategy values and parameter text, status, operation log, version, and create and modify times.
 * It has no logic; every accessor reads or writes exactly one field.
 */
package kd.bos.cbs.plugin.sharding.common.entity;

import java.util.Date;

/**
 * 分表归档配置信息
 */
public class ShardingConfigEntity {
    /**
     * Exposed as getFid and setFid; the class has no getId or setId.
     */
    private long id;
    private String entityNumber;
    private String shardingFields;
    private String strategy;
    private String strategyZhCn;
    private String strategyParams;
    private String configStatus;
    private String operationLog;
    /**
     * Primitive long, so an unset version reads as 0 rather than null.
     */
    private long configVersion;
    private Date createTime;
    private Date modifyTime;

    /**
     * Leaves id and configVersion at 0 and every other field null until setters run.
     */
    public ShardingConfigEntity() {
    }

    /**
     * Arguments are assigned in field order; several adjacent parameters are Strings matched only
     * by position, so swapping two of them still compiles.
     */
    public ShardingConfigEntity(long id, String entityNumber, String shardingFields, String strategy,
            String strategyZhCn, String strategyParams, String configStatus, String operationLog, long configVersion,
            Date createTime, Date modifyTime) {
        super();
        this.id = id;
        this.entityNumber = entityNumber;
        this.shardingFields = shardingFields;
        this.strategy = strategy;
        this.strategyZhCn = strategyZhCn;
        this.strategyParams = strategyParams;
        this.configStatus = configStatus;
        this.operationLog = operationLog;
        this.configVersion = configVersion;
        this.createTime = createTime;
        this.modifyTime = modifyTime;
    }

    /**
     * Reads the same field the full constructor fills from its first argument.
     */
    public long getFid() {
        return id;
    }

    public void setFid(long fid) {
        id = fid;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getShardingFields() {
        return shardingFields;
    }

    public void setShardingFields(String shardingFields) {
        this.shardingFields = shardingFields;
    }

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    public String getStrategyZhCn() {
        return strategyZhCn;
    }

    public void setStrategyZhCn(String strategyZhCn) {
        this.strategyZhCn = strategyZhCn;
    }

    public String getStrategyParams() {
        return strategyParams;
    }

    public void setStrategyParams(String strategyParams) {
        this.strategyParams = strategyParams;
    }

    public String getConfigStatus() {
        return configStatus;
    }

    public void setConfigStatus(String configStatus) {
        this.configStatus = configStatus;
    }

    public String getOperationLog() {
        return operationLog;
    }

    public void setOperationLog(String operationLog) {
        this.operationLog = operationLog;
    }

    public long getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(long configVersion) {
        this.configVersion = configVersion;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
