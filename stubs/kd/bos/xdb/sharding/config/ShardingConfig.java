// Stand-in of the host platform's class kd.bos.xdb.sharding.config.ShardingConfig: the sharding
// config of one table of an entity.
package kd.bos.xdb.sharding.config;

public abstract class ShardingConfig {
    private final String table;
    private final ShardingOptions options;

    protected ShardingConfig(String table, ShardingOptions options) {
        this.table = table.toLowerCase();
        this.options = options;
    }

    public String getTable() {
        return table;
    }

    public ShardingOptions getOptions() {
        return options;
    }
}
