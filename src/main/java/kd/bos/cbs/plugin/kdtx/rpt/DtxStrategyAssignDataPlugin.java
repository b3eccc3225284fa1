/*
 * Report data plugin that lists each retry strategy with its assignment type and the codes of its
 * assigned scenes. One left-joined query yields a row per strategy and assignment. These rows are
 * folded into one row per strategy code, and strategies without any assignment are shown as
 * unassigned. The result is wrapped in an in-memory data set whose three columns follow
 * createRowMeta.
 */
package kd.bos.cbs.plugin.kdtx.rpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.util.StringUtils;

/**
 * 重试策略对应的应用场景数据插件
 *
 */
public class DtxStrategyAssignDataPlugin extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        final String clzName = this.getClass().getName();
        return Algo.create(clzName).createDataSet(getData(), createRowMeta());
    }

    /**
     * 查询数据
     *
     * @return List
     */
    private List<Object[]> getData() {
        List<Object[]> list = new ArrayList<>();

        // 按策略编码归并应用场景
        Map<String, Object[]> strategyScene = new HashMap<>();

        //查询语句，获取到对应的策略编码，策略分配类型，以及策略对应的应用场景编码。
        String sql = "select a.fid strategy_id,a.fcode strategy_code,b.fassign_type,c.fcode scene_code from t_cbs_dtx_retry_strategy a left join t_cbs_dtx_retry_assign b on a.fid=b.fstrategy_id \n" +
                "left join t_cbs_dtx_tx_scenes c on c.fid=b.ftarget_id";

        DB.query(DBRoute.basedata, sql, rs -> {
            while (rs.next()) {
                String strategyCode = rs.getString("strategy_code");
                String sceneCode = rs.getString("scene_code");
                // JDBC getInt returns 0 for a null assignment type.
                int assignType = rs.getInt("fassign_type");
                Object[] temp = strategyScene.get(strategyCode);
                // Later rows for the same code only append their scene code, and the first row's
                // assignment type is kept. For example, scenes a and b give "a;b".
                if (temp != null) {
                    temp[2] = temp[2] + ";" + sceneCode;
                    continue;
                }
                strategyScene.put(strategyCode, new Object[]{strategyCode, assignType, sceneCode});
            }
            return null;
        });
        list.addAll(strategyScene.values());
        list.forEach( v -> {
            String sceneCode = (String)v[2];
            //当应用场景编码为空时，证明没有应用场景对应的分配。将数据重置
            if (StringUtils.isEmpty(sceneCode)) {
                v[1] = "";
                v[2] = BosRes.get("bos-cbs-plugin", "DTXTxCompensateListPlugin_14","未分配");
            }
        });
        return list;
    }

    private static RowMeta createRowMeta() {
        return new RowMeta(new Field[]{
                new Field("strategy_code", DataType.StringType),
                new Field("assign_type", DataType.StringType),
                new Field("assign_target", DataType.StringType)
        });
    }
}
