// Stand-in of the host platform's class kd.bos.xdb.XDBConfig: the sharding engine's table manager
// and config provider, and its settings (system properties).
package kd.bos.xdb;

import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.tablemanager.TableManager;

public class XDBConfig {
    private static final TableManager TABLE_MANAGER = new TableManager();
    private static final ShardingConfigProvider PROVIDER = new ShardingConfigProvider();
    private static final XDBConfig INSTANCE = new XDBConfig();

    public static XDBConfig get() {
        return INSTANCE;
    }

    /** The most shards a mod strategy may make: xdb.sharding.mod.max, 100 by default. */
    public int getModMax() {
        return Integer.getInteger("xdb.sharding.mod.max", 100);
    }

    /** Development mode (xdb.devmode): a task runs on the node that made it. */
    public boolean isDevMode() {
        return Boolean.getBoolean("xdb.devmode");
    }

    public static TableManager getTableManager() {
        return TABLE_MANAGER;
    }

    public static ShardingConfigProvider getShardingConfigProvider() {
        return PROVIDER;
    }
}
