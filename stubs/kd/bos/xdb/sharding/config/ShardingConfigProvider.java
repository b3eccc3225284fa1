// Stand-in of the host platform's class kd.bos.xdb.sharding.config.ShardingConfigProvider: the
// configs of the enabled sharding configs while sharding is on, and each sharded table's config.
package kd.bos.xdb.sharding.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.standin.FormMeta;
import kd.bos.standin.Metadata;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.repository.ShardConfigRepository;

public class ShardingConfigProvider {
    private volatile Map<String, ShardingConfig> configs;

    /** The main-table config of an entity's main table (or of a table below it), or null when the table is not sharded. */
    public MainTableConfig getMainConfig(String table) {
        if (!DB.isXDBEnable()) {
            return null;
        }
        for (FormMeta meta : Metadata.all()) {
            if (meta.hasTable() && meta.entityType.getAlias().equalsIgnoreCase(table)) {
                ShardConfigEntity config = ShardConfigRepository.get().loadConfig(meta.id);
                if (config != null && config.getConfigstatus() == ShardConfigStatusEnum.ENABLE) {
                    return (MainTableConfig) config.toShardingConfigs(false).get(0);
                }
            }
        }
        // a table below a sharded main table (an entry's) belongs to the main table's config
        ShardingConfig config = all().get(table.toLowerCase());
        while (config instanceof ChildrenTableConfig) {
            config = ((ChildrenTableConfig) config).getParent();
        }
        return (MainTableConfig) config;
    }

    /** Every sharded table's config, read again after a sharding task changed a config's state. */
    public Map<String, ShardingConfig> all() {
        Map<String, ShardingConfig> map = configs;
        if (map == null) {
            map = new LinkedHashMap<>();
            // while they are read, statements are not sharded
            configs = map;
            List<ShardConfigEntity> entities;
            try {
                entities = ShardConfigRepository.get().loadConfigs(ShardConfigStatusEnum.ENABLE, ShardConfigStatusEnum.DISANLING);
            } catch (RuntimeException e) {
                // the host has not created the config table yet
                configs = null;
                return Collections.emptyMap();
            }
            for (ShardConfigEntity e : entities) {
                for (ShardingConfig c : e.toShardingConfigs()) {
                    map.put(c.getTable(), c);
                }
            }
        }
        return Collections.unmodifiableMap(map);
    }

    /** Forgets the configs, which are read again when next asked for. */
    public void reload() {
        configs = null;
    }

    @Override
    public String toString() {
        return "ShardingConfigProvider" + all().keySet();
    }

    /** The main-table config of an entity that has a sharding config stored, or null. */
    public MainTableConfig getConfigByEntity(String entityNumber) {
        ShardConfigEntity config = ShardConfigRepository.get().loadConfig(entityNumber);
        return config == null ? null : (MainTableConfig) config.toShardingConfigs(false).get(0);
    }

    /** The config of a table (its table and options, no strategy), of whichever entity with that table has a sharding config stored; or null. */
    public ShardingConfig getConfig(String table) {
        for (FormMeta meta : Metadata.all()) {
            ShardConfigEntity config = meta.hasTable() && meta.entityType.getAlias().equalsIgnoreCase(table)
                    ? ShardConfigRepository.get().loadConfig(meta.id) : null;
            if (config != null) {
                ShardingConfig main = config.toShardingConfigs(true).get(0);
                main.setName(meta.id);
                return main;
            }
        }
        return null;
    }
}
