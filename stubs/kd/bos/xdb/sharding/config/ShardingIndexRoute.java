// Stand-in of the host platform's class kd.bos.xdb.sharding.config.ShardingIndexRoute: the route of
// each sharding table that does not live on its config's route (none in the one stand-in database).
package kd.bos.xdb.sharding.config;

import java.util.HashMap;
import java.util.Map;

public class ShardingIndexRoute {
    private final Map<String, String> routes = new HashMap<>();
    private final java.util.Set<String> archiveRoutes = new java.util.HashSet<>();

    /** The archive routes of the config's sharding tables (none while no table is archived by sharding). */
    public java.util.Set<String> getAllArchiveRoutes() {
        return new java.util.HashSet<>(archiveRoutes);
    }

    public String getRoute(String shardingTable) {
        return routes.get(shardingTable.toLowerCase());
    }
}
