/*
 * Declares the lookup of the detail rows recorded for one statistic header, given its id.
 */
package kd.bos.cbs.plugin.statistics.service;

import java.util.List;

import kd.bos.cbs.plugin.statistics.common.entity.StatisticsDetailEntity;
import kd.bos.cbs.plugin.statistics.service.impl.StatisticsDetailEntityServiceImpl;

public interface StatisticsDetailEntityService {
	/**
	 * Returns the single shared implementation instance.
	 */
	static StatisticsDetailEntityService get() {
		return StatisticsDetailEntityServiceImpl.instance;
	}
	
	public List<StatisticsDetailEntity> queryDetailsByStatisticsId(Object statisticsId);
}
