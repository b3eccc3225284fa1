/*
 * Mutable holder for one sharding archive task: name, node and status values, warning status,
 * start and end times, counts, run node, a configuration number, sharding and strategy text,
 * progress strings, timestamps, record totals and the entity number. No method does more than read
 * or write one field, so any consistency between these values has to be kept by the code that sets
 * them.
 */
package kd.bos.cbs.plugin.sharding.common.entity;

import java.util.Date;

/**
 * 分表归档任务配置信息
 */
public class ShardingTaskEntity {
    private long id;
    private String taskName;
    private String taskNode;
    private String taskStatus;
    private String warningStatus;
    private Date startTime;
    private Date endTime;
    /**
     * count, totalRecord and movingRecord are primitive longs, so unset values read as 0.
     */
    private long count;
    private String runNode;
    /**
     * Holds a long, not a ShardingConfigEntity object; nothing here loads or checks a matching
     * configuration.
     */
    private long config;
    /**
     * shardingFields, strategyZhCn and strategyParams share names with fields of
     * ShardingConfigEntity, but this class keeps its own plain copies, which do not follow later
     * changes made elsewhere.
     */
    private String shardingFields;
    private String strategyZhCn;
    private String strategyParams;
    /**
     * Kept as a String, not a number; no parsing or range check happens here.
     */
    private String progress;
    private String progressDesc;
    private String progressSign;
    private Date createTime;
    private Date modifyTime;
    /**
     * Set independently of each other and of count; nothing here derives one from another.
     */
    private long totalRecord;
    private long movingRecord;
    private String entityNumber;

    /**
     * All references start null and all longs 0.
     */
    public ShardingTaskEntity() {

    }

    /**
     * Takes all 21 fields in declaration order. Neighbouring parameters of the same type, such as
     * startTime and endTime, totalRecord and movingRecord, or progress, progressDesc and
     * progressSign, are matched only by position, so a swap compiles unnoticed.
     */
    public ShardingTaskEntity(long id, String taskName, String taskNode, String taskStatus, String warningStatus,
                              Date startTime, Date endTime, long count, String runNode, long config, String shardingFields,
                              String strategyZhCn, String strategyParams, String progress, String progressDesc, String progressSign, Date createTime,
                              Date modifyTime, long totalRecord, long movingRecord, String entityNumber) {
        this.id = id;
        this.taskName = taskName;
        this.taskNode = taskNode;
        this.taskStatus = taskStatus;
        this.warningStatus = warningStatus;
        this.startTime = startTime;
        this.endTime = endTime;
        this.count = count;
        this.runNode = runNode;
        this.config = config;
        this.shardingFields = shardingFields;
        this.strategyZhCn = strategyZhCn;
        this.strategyParams = strategyParams;
        this.progress = progress;
        this.progressDesc = progressDesc;
        this.progressSign = progressSign;
        this.createTime = createTime;
        this.modifyTime = modifyTime;
        this.totalRecord = totalRecord;
        this.movingRecord = movingRecord;
        this.entityNumber = entityNumber;
    }

    /**
     * A task built with the no-argument constructor reports 0 here until setId runs.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskNode() {
        return taskNode;
    }

    public void setTaskNode(String taskNode) {
        this.taskNode = taskNode;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getWarningStatus() {
        return warningStatus;
    }

    public void setWarningStatus(String warningStatus) {
        this.warningStatus = warningStatus;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public String getRunNode() {
        return runNode;
    }

    public void setRunNode(String runNode) {
        this.runNode = runNode;
    }

    public long getConfig() {
        return config;
    }

    public void setConfig(long config) {
        this.config = config;
    }

    public String getShardingFields() {
        return shardingFields;
    }

    public void setShardingFields(String shardingFields) {
        this.shardingFields = shardingFields;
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

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getProgressDesc() {
        return progressDesc;
    }

    public void setProgressDesc(String progressDesc) {
        this.progressDesc = progressDesc;
    }

    public String getProgressSign() {
        return progressSign;
    }

    public void setProgressSign(String progressSign) {
        this.progressSign = progressSign;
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

    public long getTotalRecord() {
        return totalRecord;
    }

    public void setTotalRecord(long totalRecord) {
        this.totalRecord = totalRecord;
    }

    public long getMovingRecord() {
        return movingRecord;
    }

    public void setMovingRecord(long movingRecord) {
        this.movingRecord = movingRecord;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

}
