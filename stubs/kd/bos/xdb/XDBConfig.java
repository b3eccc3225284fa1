// Stand-in of the host platform's class kd.bos.xdb.XDBConfig: the sharding engine's table manager
// and config provider.
package kd.bos.xdb;

import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.tablemanager.TableManager;

public class XDBConfig {
    private static final TableManager TABLE_MANAGER = new TableManager();
    private static final ShardingConfigProvider PROVIDER = new ShardingConfigProvider();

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
