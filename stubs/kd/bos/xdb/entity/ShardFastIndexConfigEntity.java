// Stand-in of the host platform's class kd.bos.xdb.entity.ShardFastIndexConfigEntity: a fast index
// config as read from its bos_cbs_shard_fast_index row.
package kd.bos.xdb.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.xdb.enums.ShardFastIndexStatusEnum;

public class ShardFastIndexConfigEntity {
    private final DynamicObject row;

    public ShardFastIndexConfigEntity(DynamicObject row) {
        this.row = row;
    }

    public long getId() {
        return (Long) row.getPkValue();
    }

    /** The id of the shard config the fast index belongs to. */
    public long getConfigId() {
        return (Long) row.getDynamicObject("config").getPkValue();
    }

    public String getFastIndex() {
        return row.getString("fastindex");
    }

    public String getLastFastIndex() {
        return row.getString("lastfastindex");
    }

    public ShardFastIndexStatusEnum getShardFastIndexStatus() {
        return ShardFastIndexStatusEnum.from(row.getString("status"));
    }
}
