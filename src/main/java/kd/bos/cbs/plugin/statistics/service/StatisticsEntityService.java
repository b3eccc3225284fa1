/*
 * Declares the operations on statistic header records: fetching one header by entity number,
 * fetching all headers, and bumping a header's version with a new modify time.
 */
package kd.bos.cbs.plugin.statistics.service;

import java.util.Date;
import java.util.List;

import kd.bos.cbs.plugin.statistics.common.entity.StatisticsEntity;
import kd.bos.cbs.plugin.statistics.service.impl.StatisticsEntityServiceImpl;

/**
 * 表定义
 *
 */
public interface StatisticsEntityService {
	/**
	 * Returns the single shared implementation instance.
	 */
	static StatisticsEntityService get() {
		return StatisticsEntityServiceImpl.instance;
	}
	public StatisticsEntity queryStatisticsByEntityNumber(String entityNumber);
	public List<StatisticsEntity> queryAllStatistics();
	/**
	 * The implementation increments the stored version by one and writes the given time as the
	 * modify time.
	 */
	public void updateStatisticsVersion(String entityNumber, Date lastModifyTime);
}
