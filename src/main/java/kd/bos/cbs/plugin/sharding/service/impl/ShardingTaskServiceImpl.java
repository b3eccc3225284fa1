/*
 * Holds the single eagerly created instance that ShardingTaskService.get() hands out; it adds no
 * behaviour of its own.
 */
package kd.bos.cbs.plugin.sharding.service.impl;

import kd.bos.cbs.plugin.sharding.service.ShardingTaskService;

public class ShardingTaskServiceImpl implements ShardingTaskService {
    public static final ShardingTaskServiceImpl instance = new ShardingTaskServiceImpl();
}
