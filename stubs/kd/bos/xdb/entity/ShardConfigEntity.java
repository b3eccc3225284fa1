// Stand-in of the host platform's class kd.bos.xdb.entity.ShardConfigEntity: the sharding config of
// an entity, turned into one config per table (main table, entries, sub-entries); a stored config's
// after checking its fields, strategy and params.
package kd.bos.xdb.entity;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.standin.Metadata;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingOptions;
import kd.bos.xdb.sharding.strategy.Strategies;

public class ShardConfigEntity {
    private String entityNumber;
    private ShardConfigStatusEnum configstatus;
    private String shardingfields;
    private String strategy;
    private String strategyparams;
    private String[] shardingProperties;

    public ShardConfigEntity() {
    }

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

    public void setEntitynumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getShardingfields() {
        return shardingfields;
    }

    public void setShardingfields(String shardingfields) {
        this.shardingfields = shardingfields;
    }

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    public String getStrategyparams() {
        return strategyparams;
    }

    public void setStrategyparams(String strategyparams) {
        this.strategyparams = strategyparams;
    }

    public void setShardingProperties(String[] shardingProperties) {
        this.shardingProperties = shardingProperties;
    }

    public List<ShardingConfig> toShardingConfigs() {
        return toShardingConfigs(false);
    }

    /** The main table's config first, then each entry's and sub-entry's below its parent. */
    public List<ShardingConfig> toShardingConfigs(boolean isMock) {
        if (!isMock && (strategy != null || shardingfields != null || shardingProperties != null)) {
            return toValidConfigs();
        }
        DynamicObjectType type = Metadata.get(entityNumber).entityType;
        List<ShardingConfig> configs = new ArrayList<>();
        MainTableConfig main = new MainTableConfig(type.getAlias(), new ShardingOptions(type.getDBRouteKey()));
        configs.add(main);
        addEntries(type, main, configs);
        return configs;
    }

    /** The configs of a stored config, with its strategy; throws when the fields, strategy or params are wrong. */
    private List<ShardingConfig> toValidConfigs() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        if (type.getAlias() == null) {
            throw new IllegalArgumentException(entityNumber + " has no table");
        }
        String[] fields = shardingProperties != null ? shardingProperties
                : (shardingfields == null || shardingfields.trim().isEmpty() ? new String[0] : shardingfields.split(","));
        if (fields.length == 0) {
            throw new IllegalArgumentException("no sharding field");
        }
        String[] columns = new String[fields.length];
        FieldType[] types = new FieldType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            IDataEntityProperty p = type.getProperties().get(fields[i].trim());
            if (p == null || p instanceof EntryProp || p.getAlias() == null) {
                throw new IllegalArgumentException("no sharding field " + fields[i] + " in " + entityNumber);
            }
            columns[i] = p.getAlias();
            types[i] = fieldType(p);
        }
        Properties params = new Properties();
        try {
            params.load(new StringReader(strategyparams == null ? "" : strategyparams));
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalArgumentException("wrong strategy params: " + e.getMessage());
        }
        MainTableConfig main = new MainTableConfig(entityNumber, type.getAlias(), new ShardingOptions(type.getDBRouteKey()),
                type.getPrimaryKey().getAlias(), columns, Strategies.create(strategy, type.getAlias(), types, params));
        List<ShardingConfig> configs = new ArrayList<>();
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

    private static FieldType fieldType(IDataEntityProperty p) {
        Class<?> t = p instanceof BasedataProp ? Long.class : p.getPropertyType();
        if (t == Date.class) {
            return FieldType.DATE;
        } else if (t == Long.class || t == long.class) {
            return FieldType.LONG;
        } else if (t == Integer.class || t == int.class) {
            return FieldType.INTEGER;
        }
        return t == BigDecimal.class ? FieldType.LONG : FieldType.STRING;
    }
}
