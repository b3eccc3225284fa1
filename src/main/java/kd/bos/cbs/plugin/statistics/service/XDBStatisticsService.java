/*
 * Declares the table-statistics service. It lists every physical table behind an entity and counts
 * the rows of a single table. Two static helpers read the flags that the implementation stores on
 * extension tables.
 */
package kd.bos.cbs.plugin.statistics.service;

import java.util.List;

import kd.bos.cbs.plugin.statistics.common.table.Table;
import kd.bos.cbs.plugin.statistics.service.impl.XDBStatisticsServiceImpl;

/**
 * 统计服务
 *
 */
public interface XDBStatisticsService {

	static XDBStatisticsService get() {
		return XDBStatisticsServiceImpl.instance;
	}

	/**
	 * countTable falls back to this route key only for tables that have no sharding main config,
	 * so set it before counting such tables.
	 */
	public void setRouteKey(String dbRouteKey);

	/**
	 * 统计给定实体 所有表（包括分表和分录表）
	 * 
	 * @param entityNumber 实体主表
	 * @return 统计实体下所有表结构
	 */
	List<Table> statisticTableInfo(String entityNumber);

	/**
	 * 统计表
	 * 
	 * @param tableName 实际的表名
	 * @return 行数
	 */
	long countTable(final String tableName);

	/**
	 * 是否为多语言分库分表
	 */
	static boolean isLangTableShardingDBConfig(Table table) {
		// The implementation only ever stores Boolean true here. A missing attribute therefore
		// reads as false instead of failing the cast.
		Object value = table.getAttribute("is_lang_table");
		return value != null && (Boolean) value;
	}

	/**
	 * 是否为分组分库分表
	 */
	static boolean isGroupTableShardingDBConfig(Table table) {
		// This works the same way as the language check, but reads the group-table attribute.
		Object value = table.getAttribute("is_group_table");
		return value != null && (Boolean) value;
	}
}
