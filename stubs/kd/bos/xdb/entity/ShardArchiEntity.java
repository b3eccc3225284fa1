// Stand-in of the host platform's class kd.bos.xdb.entity.ShardArchiEntity: a sharding archive
// config as read from its bos_cbs_shard_archi row.
package kd.bos.xdb.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ShardArchiEntity {
    private final DynamicObject row;

    public ShardArchiEntity(DynamicObject row) {
        this.row = row;
    }

    /** The id of the shard config the archive config belongs to. */
    public long getConfigId() {
        return (Long) row.getDynamicObject("configid").getPkValue();
    }

    public String getStatus() {
        return row.getString("status");
    }
}
