// Stand-in of the host platform's interface kd.bos.db.sharding.ShardConfigLoader: loads an entity's
// table configs.
package kd.bos.db.sharding;

import java.util.Set;

import kd.bos.xdb.sharding.config.ShardingConfig;

public interface ShardConfigLoader {
    Set<ShardingConfig> load(String entityNumber);
}
