// Stand-in of the host platform's class kd.bos.xdb.sharding.strategy.cache.ShardingStrategyCacheCleaner:
// clears a table's strategy cache (the map strategy's keys) on every node; the stand-in host is one node.
package kd.bos.xdb.sharding.strategy.cache;

import kd.bos.xdb.sharding.strategy.Strategies;

public final class ShardingStrategyCacheCleaner {
    private ShardingStrategyCacheCleaner() {
    }

    /** Whether the cache of the table was cleared. */
    public static boolean clearStrategyCache(String table) {
        return Strategies.clearCache(table);
    }
}
