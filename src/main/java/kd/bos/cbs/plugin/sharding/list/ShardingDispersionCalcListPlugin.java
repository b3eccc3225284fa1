package kd.bos.cbs.plugin.sharding.list;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 分片离散度计算列表插件
 */
public class ShardingDispersionCalcListPlugin extends AbstractListPlugin {

}
