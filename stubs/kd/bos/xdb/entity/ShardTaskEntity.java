// Stand-in of the host platform's class kd.bos.xdb.entity.ShardTaskEntity: a sharding task as read
// from its bos_cbs_shard_task row.
package kd.bos.xdb.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ShardTaskEntity {
    private final DynamicObject row;

    public ShardTaskEntity(DynamicObject row) {
        this.row = row;
    }

    public long getId() {
        return (Long) row.getPkValue();
    }

    public String getEntitynumber() {
        return row.getString("entitynumber");
    }

    /** The record the task works for: the shard config, fast index config or archive config. */
    public long getConfigid() {
        return row.getLong("config");
    }

    public String getTasktype() {
        return row.getString("tasktype");
    }

    public String getProgresssign() {
        return row.getString("progresssign");
    }
}
