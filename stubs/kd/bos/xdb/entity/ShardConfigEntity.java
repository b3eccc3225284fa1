// Stand-in of the host platform's class kd.bos.xdb.entity.ShardConfigEntity: the sharding config of
// an entity, turned into one config per table (main table, entries, sub-entries).
package kd.bos.xdb.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.standin.Metadata;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingOptions;

public class ShardConfigEntity {
    private final String entityNumber;
    private final ShardConfigStatusEnum configstatus;

    public ShardConfigEntity(String entityNumber, ShardConfigStatusEnum configstatus) {
        this.entityNumber = entityNumber;
        this.configstatus = configstatus;
    }

    /** A config of the entity's tables as they are, for an entity that has none stored. */
    public static ShardConfigEntity mockShardConfigEntity(String entityNumber) {
        return new ShardConfigEntity(entityNumber, ShardConfigStatusEnum.DISABLE);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public ShardConfigStatusEnum getConfigstatus() {
        return configstatus;
    }

    public List<ShardingConfig> toShardingConfigs() {
        return toShardingConfigs(false);
    }

    /** The main table's config first, then each entry's and sub-entry's below its parent. */
    public List<ShardingConfig> toShardingConfigs(boolean isMock) {
        DynamicObjectType type = Metadata.get(entityNumber).entityType;
        List<ShardingConfig> configs = new ArrayList<>();
        MainTableConfig main = new MainTableConfig(type.getAlias(), new ShardingOptions(type.getDBRouteKey()));
        configs.add(main);
        addEntries(type, main, configs);
        return configs;
    }

    private static void addEntries(DynamicObjectType type, ShardingConfig parent, List<ShardingConfig> configs) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getAlias() != null) {
                ChildrenTableConfig child = new ChildrenTableConfig(((EntryProp) p).getItemType().getAlias(), parent, null);
                configs.add(child);
                addEntries(((EntryProp) p).getItemType(), child, configs);
            }
        }
    }

    private static boolean isKind(ShardingConfig config, String kind) {
        return config instanceof ChildrenTableConfig && kind.equals(((ChildrenTableConfig) config).getKind());
    }

    public static boolean isLangTableShardingDBConfig(ShardingConfig config) {
        return isKind(config, "lang");
    }

    public static boolean isGroupTableShardingDBConfig(ShardingConfig config) {
        return isKind(config, "group");
    }

    public static boolean isTcTableShardingDBConfig(ShardingConfig config) {
        return isKind(config, "tc");
    }

    public static boolean isLkTableShardingDBConfig(ShardingConfig config) {
        return isKind(config, "lk");
    }

    public static boolean isWbTableShardingDBConfig(ShardingConfig config) {
        return isKind(config, "wb");
    }

    public static boolean isPrivacyTableShardingDBConfig(ShardingConfig config) {
        return isKind(config, "privacy");
    }
}
