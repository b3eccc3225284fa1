// Stand-in of the host platform's class kd.bos.xdb.XDBConfig: the sharding engine's table manager
// and config provider, and its settings (system properties).
package kd.bos.xdb;

import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.tablemanager.TableManager;

public class XDBConfig {
    private static final TableManager TABLE_MANAGER = new TableManager();
    private static final ShardingConfigProvider PROVIDER = new ShardingConfigProvider();
    /** The most shards a mod strategy may make: xdb.sharding.mod.max, 100 by default. */
    public int getModMax() {
        return Integer.getInteger("xdb.sharding.mod.max", 100);
    }

    public static TableManager getTableManager() {
        return TABLE_MANAGER;
    }

    public static ShardingConfigProvider getShardingConfigProvider() {
        return PROVIDER;
    }

    private static final XDBConfig INSTANCE = new XDBConfig();

    public static XDBConfig get() {
        return INSTANCE;
    }

    /** Dev mode ties a task to the machine that created it: the setting xdb.devmode. */
    public boolean isDevMode() {
        return Boolean.parseBoolean(System.getProperty("xdb.devmode", "false"));
    }
}
