// Stand-in of the host platform's class kd.bos.xdb.XDBConfig: the sharding engine's config provider.
package kd.bos.xdb;

import kd.bos.xdb.sharding.config.ShardingConfigProvider;

public class XDBConfig {
    private static final ShardingConfigProvider PROVIDER = new ShardingConfigProvider();

    public static ShardingConfigProvider getShardingConfigProvider() {
        return PROVIDER;
    }
}
