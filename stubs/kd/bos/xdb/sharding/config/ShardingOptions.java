// Stand-in of the options of a host platform's sharding config: its route key and index routes.
package kd.bos.xdb.sharding.config;

public class ShardingOptions {
    private final String dbRouteKey;
    private final ShardingIndexRoute indexRoute = new ShardingIndexRoute();

    public ShardingOptions(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public ShardingIndexRoute getIndexRoute() {
        return indexRoute;
    }
}
