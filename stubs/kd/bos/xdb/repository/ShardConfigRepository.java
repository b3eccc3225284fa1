// Stand-in of the host platform's class kd.bos.xdb.repository.ShardConfigRepository: the sharding
// configs, kept as bos_cbs_shard_config rows.
package kd.bos.xdb.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Metadata;
import kd.bos.standin.Store;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.enums.ShardConfigStatusEnum;

public class ShardConfigRepository {
    private static final ShardConfigRepository INSTANCE = new ShardConfigRepository();

    public static ShardConfigRepository get() {
        return INSTANCE;
    }

    /** The config of an entity, or null when it has none. */
    public ShardConfigEntity loadConfig(String entityNumber) {
        if (!Metadata.exists("bos_cbs_shard_config")) {
            return null;
        }
        List<DynamicObject> rows = Store.load("bos_cbs_shard_config", new QFilter[]{new QFilter("entitynumber", "=", entityNumber)}, null);
        return rows.isEmpty() ? null : new ShardConfigEntity(entityNumber, ShardConfigStatusEnum.from(rows.get(0).getString("configstatus")));
    }

    /** Sets the read/write mark of a config that has the status; returns the rows changed. */
    public int setConfigRWmark(long configId, String rwMark, ShardConfigStatusEnum status) {
        return Store.updateWhere("bos_cbs_shard_config", java.util.Collections.singletonMap("rwmark", rwMark),
                new QFilter("id", "=", configId), new QFilter("configstatus", "=", status.getKey()));
    }

    /** Moves a config from one status to another (compare-and-set); returns the rows changed. */
    public int setConfigstatus(long configId, ShardConfigStatusEnum from, ShardConfigStatusEnum to) {
        return Store.updateWhere("bos_cbs_shard_config", java.util.Collections.singletonMap("configstatus", to.getKey()),
                new QFilter("id", "=", configId), new QFilter("configstatus", "=", from.getKey()));
    }
}
