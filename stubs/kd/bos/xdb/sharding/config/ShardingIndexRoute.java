// Stand-in of the host platform's class kd.bos.xdb.sharding.config.ShardingIndexRoute: the route of
// each sharding table that does not live on its config's route (none in the one stand-in database).
package kd.bos.xdb.sharding.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ShardingIndexRoute {
    private final Map<String, String> routes = new HashMap<>();

    /** The routes of shards kept apart from the table's own database (archives). */
    public Set<String> getAllArchiveRoutes() {
        return new HashSet<>(routes.values());
    }

    public String getRoute(String shardingTable) {
        return routes.get(shardingTable.toLowerCase());
    }
}
