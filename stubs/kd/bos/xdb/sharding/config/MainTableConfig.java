// Stand-in of the host platform's class kd.bos.xdb.sharding.config.MainTableConfig: the config of an
// entity's main table.
package kd.bos.xdb.sharding.config;

import kd.bos.xdb.sharding.strategy.ShardingStrategy;

public class MainTableConfig extends ShardingConfig {
    private String pkColumn;
    private String[] shardingColumns = new String[0];
    private ShardingStrategy strategy;

    public MainTableConfig(String table, ShardingOptions options) {
        super(table, options);
    }

    /** The config of an entity's stored sharding config: its primary key, sharding columns and strategy. */
    public MainTableConfig(String name, String table, ShardingOptions options, String pkColumn, String[] shardingColumns, ShardingStrategy strategy) {
        super(table, options);
        setName(name);
        this.pkColumn = pkColumn.toLowerCase();
        this.shardingColumns = shardingColumns;
        this.strategy = strategy;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    @Override
    public ShardingStrategy getStrategy() {
        return strategy;
    }

    @Override
    public String[] getShardingColumns() {
        return shardingColumns.clone();
    }
}
