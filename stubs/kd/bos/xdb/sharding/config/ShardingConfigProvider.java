// Stand-in of the host platform's class kd.bos.xdb.sharding.config.ShardingConfigProvider: the
// configs of the sharded tables, registered by the sharding engine.
package kd.bos.xdb.sharding.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ShardingConfigProvider {
    private final Map<String, MainTableConfig> byEntity = new ConcurrentHashMap<>();

    /** The main-table config of a sharded entity, or null when the entity is not sharded. */
    public MainTableConfig getConfigByEntity(String entityNumber) {
        return byEntity.get(entityNumber);
    }
}
