/*
 * Access point for sharding tasks; get() returns the shared ShardingTaskServiceImpl instance.
 */
package kd.bos.cbs.plugin.sharding.service;

import kd.bos.cbs.plugin.sharding.service.impl.ShardingTaskServiceImpl;

public interface ShardingTaskService {
    static ShardingTaskService get() {
        return ShardingTaskServiceImpl.instance;
    }
}
