/*
 * Loads the detail rows of one statistic header from the sys route, each holding a total row
 * count, an entity number and a create time.
 */
package kd.bos.cbs.plugin.statistics.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cbs.plugin.statistics.common.entity.StatisticsDetailEntity;
import kd.bos.cbs.plugin.statistics.service.StatisticsDetailEntityService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.hint.NoShardingHint;

public class StatisticsDetailEntityServiceImpl implements StatisticsDetailEntityService {
	
	/**
	 * Shared singleton returned by StatisticsDetailEntityService.get().
	 */
	public static final StatisticsDetailEntityServiceImpl instance = new StatisticsDetailEntityServiceImpl();

    @Override
    public List<StatisticsDetailEntity> queryDetailsByStatisticsId(Object statisticsId) {
    	// Rows are ordered by create time ascending, so callers receive the counts oldest first.
    	String sql = "select ftotalCount, fentityNumber, fcreatetime from t_cbs_shard_stat_detail where fstatisticid = ? order by fcreatetime asc";
		// The statement gets the same NoShardingHint wrapping and dialect prefix that the
		// statistic header queries use.
		sql = "/*dialect*/" + NoShardingHint.genNoShardingSQL(sql);
		return DB.query(DBRoute.of("sys"), sql, new Object[] { statisticsId }, rs -> {
			List<StatisticsDetailEntity> ret = new ArrayList<>(16);
			while (rs.next()) {
				StatisticsDetailEntity statisticsDetailEntity = new StatisticsDetailEntity();
				// Columns are read by position, so this order must match the SELECT list: 1 is the
				// total count, 2 the entity number, 3 the create time.
				statisticsDetailEntity.setTotalCount(rs.getLong(1));
				statisticsDetailEntity.setEntityNumber(rs.getString(2));
				statisticsDetailEntity.setCreateTime(rs.getTimestamp(3));
				ret.add(statisticsDetailEntity);
			}
			return ret;
		});
    }
}
