// Stand-in of the host platform's class kd.bos.xdb.sharding.config.ShardingConfig: the sharding
// config of one table of an entity.
package kd.bos.xdb.sharding.config;

import kd.bos.xdb.sharding.strategy.ShardingStrategy;

public abstract class ShardingConfig {
    private final String table;
    private final ShardingOptions options;
    private String name;

    protected ShardingConfig(String table, ShardingOptions options) {
        this.table = table.toLowerCase();
        this.options = options;
    }

    /** The strategy that gives a row its shard index; null for a config made without one. */
    public ShardingStrategy getStrategy() {
        return null;
    }

    /** The columns of this table that the strategy reads. */
    public String[] getShardingColumns() {
        return new String[0];
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName() + ": " + table + "]";
    }

    /** The entity whose config this is. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTable() {
        return table;
    }

    public ShardingOptions getOptions() {
        return options;
    }
}
