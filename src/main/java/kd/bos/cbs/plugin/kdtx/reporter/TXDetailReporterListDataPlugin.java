/*
 * Builds the rows of the transaction detail report. query reads the form's filter values, formats
 * the optional date range as strings and packs everything into a KdtxReporterQueryParam. query0
 * then picks the real-time or history path by reporter type, runs SQL on the "sys" route and
 * copies each row's xid, scene name and creation time into a three-column DataSet. Real-time
 * queries choose their SQL by transaction status type, while history queries use the not-repaired
 * SQL. Database errors are logged and yield an empty or partial list instead of propagating.
 */
package kd.bos.cbs.plugin.kdtx.reporter;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.cbs.plugin.kdtx.common.TXDetailReporterConstant;
import kd.bos.cbs.plugin.kdtx.reporter.entity.KdtxReporterQueryParam;
import kd.bos.cbs.plugin.kdtx.reporter.entity.TXDetailResult;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.eye.api.dtx.sql.CommonSQL;
import kd.bos.eye.api.dtx.sql.HistorySQL;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * reporter_type   : 报表类型（比如实时的，历史的）<br>
 *
 */
public class TXDetailReporterListDataPlugin extends AbstractReportListDataPlugin
{
    private static final Log logger = LogFactory.getLog(TXDetailReporterListDataPlugin.class);

    /**
     * 查询不同状态的事务的详细信息列表
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable
    {
        // 事务状态(reporter)编码: 表示查询类型
        String reporterType = reportQueryParam.getFilter().getString("reporter_type");
        // 事务场景ID
        long txSceneId = reportQueryParam.getFilter().getLong("tx_scene");
        // 事务类型
        int txType = reportQueryParam.getFilter().getInt("tx_type");
        // 事务状态类型
        String txStatusType = reportQueryParam.getFilter().getString("tx_status_type");
        // 开始日期
        Date startDate = reportQueryParam.getFilter().getDate("daterange_startdate");
        // 结束日期
        Date endDate = reportQueryParam.getFilter().getDate("daterange_enddate");
        // A missing date stays null rather than being formatted; otherwise the Date is placed in
        // the server's default time zone before DATE_TIME_FORMATTER renders it.
        String startDateString = startDate == null ? null :
            TXDetailReporterConstant.DATE_TIME_FORMATTER.format(startDate.toInstant().atZone(ZoneId.systemDefault()));
        String endDateString = endDate == null ? null :
            TXDetailReporterConstant.DATE_TIME_FORMATTER.format(endDate.toInstant().atZone(ZoneId.systemDefault()));
        // This constructor leaves viewType null; the real-time path relies on txStatusType
        // instead.
        KdtxReporterQueryParam kdtxReporterQueryParam = new KdtxReporterQueryParam(txSceneId, txType, reporterType,
            startDateString, endDateString, txStatusType);
        return this.query0(kdtxReporterQueryParam);
    }

    /**
     * 查询事务状态（实时的，历史的）。
     * @param kdtxReporterQueryParam 查询参数
     */
    private DataSet query0(KdtxReporterQueryParam kdtxReporterQueryParam)
    {
        String reporterType = kdtxReporterQueryParam.getReporterType();
        // These types must line up one-to-one with REPORTER_FIELDS and with the three values
        // appended per row: xid, scene name, creation time.
        DataType[] dataTypes = {
            DataType.StringType,
            DataType.StringType,
            DataType.TimestampType
        };
        DataSetBuilder builder = Algo.create("reporter")
            .createDataSetBuilder(RowMetaFactory.createRowMeta(TXDetailReporterConstant.REPORTER_FIELDS, dataTypes));
        List<TXDetailResult> TXDetailResults;
        // Only the exact string "realtime" takes the real-time path; any other value, including
        // "history", goes to the history query.
        if (reporterType.equals("realtime"))
        {
            TXDetailResults = this.getRealTimeNoSuccessInfo(kdtxReporterQueryParam);
        }
        else
        {
            TXDetailResults = this.getHistoryNoSuccessInfo(kdtxReporterQueryParam);
        }

        // An empty list still yields a DataSet with the same three columns and no rows.
        for (TXDetailResult txDetailResult : TXDetailResults)
        {
            builder.append(new Object[] {
                txDetailResult.getXid(),
                txDetailResult.getSceneName(),
                txDetailResult.getCreateTime()
            });
        }

        return builder.build();
    }

    /**
     * 查询实时分布式事务状态
     * @param kdtxReporterQueryParam 分布式事务状态查询参数
     */
    private List<TXDetailResult> getRealTimeNoSuccessInfo(KdtxReporterQueryParam kdtxReporterQueryParam)
    {
        List<TXDetailResult> TXDetailResults = new ArrayList<>();
        try
        {
            Map<String, Object> sqlAndParams = this.chooseSqlByTxStatusType(kdtxReporterQueryParam);
            // An unrecognised status type leaves the map null; the exception thrown here is caught
            // below, so the caller gets an empty list and an error log entry.
            if (sqlAndParams == null)
            {
                throw new NullPointerException("getting query sql by params is error.");
            }
            // The map holds the SQL text under "sql" and its bind values under "params"; the
            // callback drains every row into the enclosing list and returns null because nothing
            // else is needed from it.
            DB.query(DBRoute.of("sys"), (String) sqlAndParams.get("sql"),
                (Object[]) sqlAndParams.get("params"), rs -> {
                while (rs.next())
                {
                    TXDetailResult txDetailResult = new TXDetailResult();
                    txDetailResult.setXid(rs.getString("xid"));
                    txDetailResult.setSceneName(rs.getString("sceneName"));
                    txDetailResult.setCreateTime(rs.getTimestamp("createTime"));
                    TXDetailResults.add(txDetailResult);
                }
                return null;
            });

            return TXDetailResults;
        }
        catch (Exception e)
        {
            logger.error("Getting dtx no sucess tx info. Error: ", e);
            // Rows added before the failure stay in the list, so the result can be partial.
            return TXDetailResults;
        }

    }

    /**
     * 查询历史分布式事务状态
     * @param kdtxReporterQueryParam 分布式事务状态查询参数
     */
    private List<TXDetailResult> getHistoryNoSuccessInfo(KdtxReporterQueryParam kdtxReporterQueryParam)
    {
        List<TXDetailResult> TXDetailResults = new ArrayList<>();
        try
        {
            // The history path ignores txStatusType and always builds its statement from the
            // not-repaired history SQL, completed with the query parameters by a fresh
            // ReporterListDataPlugin.
            Map<String, Object> notRepairSqlAndParams = new ReporterListDataPlugin().getHistoryCompleteSql(
                HistorySQL.NOT_REPAIR_SQL.getSql(), kdtxReporterQueryParam);

            DB.query(DBRoute.of("sys"), (String) notRepairSqlAndParams.get("sql"),
                (Object[]) notRepairSqlAndParams.get("params"), rs -> {

                while (rs.next())
                {
                    TXDetailResult txDetailResult = new TXDetailResult();
                    txDetailResult.setXid(rs.getString("xid"));
                    txDetailResult.setSceneName(rs.getString("sceneName"));
                    txDetailResult.setCreateTime(rs.getTimestamp("createTime"));
                    TXDetailResults.add(txDetailResult);
                }
                return null;
            });
        }
        catch (Exception e)
        {
            logger.error("Getting history not repaired transaction infos. Error: ", e);
        }
        // Reached both after success and after a logged failure.
        return TXDetailResults;
    }

    /**
     * 账务异常事务<br>
     * 回滚事务<br>
     * 自动修复事务<br>
     * 人工修复事务<br>
     * 未修复事务<br>
     */
    private Map<String, Object> chooseSqlByTxStatusType(KdtxReporterQueryParam kdtxReporterQueryParam)
    {
        // Each of the five codes maps to one CommonSQL statement completed with the same
        // parameters, for example "rollback" selects QUERY_ROLLBACK_INFO_SQL; any other code
        // leaves the result null.
        Map<String, Object> sqlAndParams = null;
        String txStatusType = kdtxReporterQueryParam.getTxStatusType();
        switch (txStatusType)
        {
            case "exception":
                sqlAndParams = ReporterListDataPlugin.getCompleteSql(
                    CommonSQL.QUERY_EXCEPTION_INFO_SQL, kdtxReporterQueryParam);
                break;
            case "rollback":
                sqlAndParams = ReporterListDataPlugin.getCompleteSql(
                    CommonSQL.QUERY_ROLLBACK_INFO_SQL, kdtxReporterQueryParam);
                break;
            case "auto_repair":
                sqlAndParams = ReporterListDataPlugin.getCompleteSql(
                    CommonSQL.QUERY_AUTO_REPAIR_INFO_SQL, kdtxReporterQueryParam);
                break;
            case "manual_repair":
                sqlAndParams = ReporterListDataPlugin.getCompleteSql(
                    CommonSQL.QUERY_MANUAL_REPAIR_INFO_SQL, kdtxReporterQueryParam);
                break;
            case "not_repair":
                sqlAndParams = ReporterListDataPlugin.getCompleteSql(
                    CommonSQL.QUERY_NOT_REPAIR_INFO_SQL, kdtxReporterQueryParam);
                break;
            default:
                break;
        }
        return sqlAndParams;
    }
}
