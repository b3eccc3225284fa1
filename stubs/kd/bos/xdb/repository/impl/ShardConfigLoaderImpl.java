// Stand-in of the host platform's class kd.bos.xdb.repository.impl.ShardConfigLoaderImpl: an entity's
// table configs from its stored sharding config; none for an entity without one.
package kd.bos.xdb.repository.impl;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.db.sharding.ShardConfigLoader;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.sharding.config.ShardingConfig;

public class ShardConfigLoaderImpl implements ShardConfigLoader {
    @Override
    public Set<ShardingConfig> load(String entityNumber) {
        ShardConfigEntity config = ShardConfigRepository.get().loadConfig(entityNumber);
        return config == null ? new LinkedHashSet<>() : new LinkedHashSet<>(config.toShardingConfigs());
    }
}
