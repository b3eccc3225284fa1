/*
 * Lookup contract for sharding configuration records; get() returns the one shared
 * ShardingConfigServiceImpl instance, so callers never construct the implementation themselves.
 */
package kd.bos.cbs.plugin.sharding.service;

import java.util.List;

import kd.bos.cbs.plugin.sharding.common.entity.ShardingConfigEntity;
import kd.bos.cbs.plugin.sharding.service.impl.ShardingConfigServiceImpl;

public interface ShardingConfigService {
    static ShardingConfigService get() {
        return ShardingConfigServiceImpl.instance;
    }

    ShardingConfigEntity queryShardingConfigByEntityName(String entityName);

    List<ShardingConfigEntity> queryAllShardingConfig();
}
