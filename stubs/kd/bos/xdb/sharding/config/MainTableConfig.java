// Stand-in of the host platform's class kd.bos.xdb.sharding.config.MainTableConfig: the config of an
// entity's main table.
package kd.bos.xdb.sharding.config;

public class MainTableConfig extends ShardingConfig {
    public MainTableConfig(String table, ShardingOptions options) {
        super(table, options);
    }
}
