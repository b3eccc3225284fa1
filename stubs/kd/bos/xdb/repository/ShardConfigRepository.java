// Stand-in of the host platform's class kd.bos.xdb.repository.ShardConfigRepository: the sharding
// configs, kept as bos_cbs_shard_config rows.
package kd.bos.xdb.repository;

import java.util.ArrayList;
import java.util.Arrays;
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
        return rows.isEmpty() ? null : toEntity(rows.get(0));
    }

    /** The configs in one of these states. */
    public List<ShardConfigEntity> loadConfigs(ShardConfigStatusEnum... states) {
        List<ShardConfigEntity> configs = new ArrayList<>();
        for (DynamicObject row : Store.load("bos_cbs_shard_config", null, null)) {
            ShardConfigEntity config = toEntity(row);
            if (Arrays.asList(states).contains(config.getConfigstatus())) {
                configs.add(config);
            }
        }
        return configs;
    }

    private static ShardConfigEntity toEntity(DynamicObject row) {
        // the entity, as a reference (or its number where a form keeps it as text)
        Object entity = row.get("entitynumber");
        ShardConfigEntity config = new ShardConfigEntity(entity instanceof DynamicObject ? String.valueOf(((DynamicObject) entity).getPkValue()) : (String) entity,
                ShardConfigStatusEnum.from(row.getString("configstatus")));
        config.setShardingfields(row.getString("shardingfields"));
        config.setStrategy(row.getString("strategy"));
        config.setStrategyparams(row.getString("strategyparams"));
        return config;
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
