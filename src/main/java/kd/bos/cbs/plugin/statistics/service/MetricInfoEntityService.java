/*
 * Declares the read operations on shard metric records: listing the distinct bill numbers and
 * loading the metric entries of one bill.
 */
package kd.bos.cbs.plugin.statistics.service;

import java.util.List;

import kd.bos.cbs.plugin.statistics.common.entity.MetricInfoEntity;
import kd.bos.cbs.plugin.statistics.service.impl.MetricInfoEntityServiceImpl;

public interface MetricInfoEntityService {
	/**
	 * Returns the single shared implementation instance.
	 */
	static MetricInfoEntityService get() {
		return MetricInfoEntityServiceImpl.instance;
	}
	public List<String> queryDistinctMetricBillNumber();
	public List<MetricInfoEntity> queryMetricInfoByBillNumber(String billNumber);
}
