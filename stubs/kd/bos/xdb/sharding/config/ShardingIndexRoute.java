// Stand-in of the host platform's class kd.bos.xdb.sharding.config.ShardingIndexRoute: the route of
// each sharding table that does not live on its config's route (none in the one stand-in database).
package kd.bos.xdb.sharding.config;

import java.util.HashMap;
import java.util.Map;

public class ShardingIndexRoute {
    private final Map<String, String> routes = new HashMap<>();

    public String getRoute(String shardingTable) {
        return routes.get(shardingTable.toLowerCase());
    }

    /** The routes of sharding tables moved to an archive database. */
    public java.util.Set<String> getAllArchiveRoutes() {
        return new java.util.HashSet<>(routes.values());
    }
}
