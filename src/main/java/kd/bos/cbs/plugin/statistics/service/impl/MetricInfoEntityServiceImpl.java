/*
 * Reads the metric table on the basedata route in two ways. One query returns each distinct bill
 * number. The other returns, for one bill number, its stack entries of metric type '0', newest
 * first.
 */
package kd.bos.cbs.plugin.statistics.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cbs.plugin.statistics.common.entity.MetricInfoEntity;
import kd.bos.cbs.plugin.statistics.service.MetricInfoEntityService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MetricInfoEntityServiceImpl implements MetricInfoEntityService {
    
	/**
	 * Shared singleton returned by MetricInfoEntityService.get().
	 */
	public static final MetricInfoEntityServiceImpl instance = new MetricInfoEntityServiceImpl();

    /**
     * Both DISTINCT and GROUP BY collapse duplicates, so each bill number appears once.
     */
    private static final String SQL = "select distinct fbillnumber from t_cbs_shard_metric group by fbillnumber";
    
    @Override
    public List<String> queryDistinctMetricBillNumber() {
        // An empty metric table yields an empty list, not null.
        List<String> list = DB.query(DBRoute.basedata, SQL, rs -> {
            List<String> ret = new ArrayList<>(8);
            while (rs.next()) {
                ret.add(rs.getString(1));
            }
            return ret;
        });
        return list;
    }

    @Override
    public List<MetricInfoEntity> queryMetricInfoByBillNumber(String billNumber) {
        // Only rows of metric type '0' are returned, ordered by create time descending so the most
        // recent stack comes first.
        String sql = "select fbillnumber,fstack from t_cbs_shard_metric where fbillnumber = ? and fmetricstype = '0' order by fcreatetime desc";

        // The bill number is bound as a parameter, not concatenated into the SQL text.
        List<MetricInfoEntity> list = DB.query(DBRoute.basedata, sql, new Object[] { billNumber }, rs -> {
            List<MetricInfoEntity> ret = new ArrayList<>(8);
            while (rs.next()) {
                MetricInfoEntity metricInfoEntity = new MetricInfoEntity(rs.getString("fbillnumber"), rs.getString("fstack"));
                ret.add(metricInfoEntity);
            }
            return ret;
        });
        return list;
    }
}
