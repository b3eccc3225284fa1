// Stand-in of the host platform's class kd.bos.xdb.entity.ShardFastIndexConfigEntity: an entity's
// fast-index config (bos_cbs_shard_fast_index).
package kd.bos.xdb.entity;

import kd.bos.xdb.enums.ShardFastIndexStatusEnum;

public class ShardFastIndexConfigEntity {
    private final String entityNumber;
    private final ShardFastIndexStatusEnum status;

    public ShardFastIndexConfigEntity(String entityNumber, ShardFastIndexStatusEnum status) {
        this.entityNumber = entityNumber;
        this.status = status;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public ShardFastIndexStatusEnum getShardFastIndexStatus() {
        return status;
    }
}
