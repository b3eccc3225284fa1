/*
 * Builds the data set behind a distributed-transaction report: either one overview row of counts,
 * or one row per transaction scene, taken from live transaction records or from archived history.
 * query turns the report filter into a KdtxReporterQueryParam, and query0 picks one of four
 * fetchers. Each fetcher runs SQL on the "sys" route and fills ReporterResult objects. Three
 * helpers add the same scene, type and date conditions as positional parameters, appending each
 * condition text together with its parameter so the two stay in order. The realtime fetchers then
 * rework rollback counts by transaction type, history results are used as read, and the overview
 * result is also stored in a thread-local.
 */
package kd.bos.cbs.plugin.kdtx.reporter;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.cbs.plugin.kdtx.DtxCompensate;
import kd.bos.cbs.plugin.kdtx.common.ReporterConstant;
import kd.bos.cbs.plugin.kdtx.reporter.entity.KdtxReporterQueryParam;
import kd.bos.cbs.plugin.kdtx.reporter.entity.ReporterResult;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.eye.api.dtx.sql.CommonSQL;
import kd.bos.eye.api.dtx.sql.HistorySQL;
import kd.bos.eye.api.dtx.sql.SceneViewSQL;
import kd.bos.kdtx.sdk.entity.BaseTxSceneInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ReporterListDataPlugin extends AbstractReportListDataPlugin {
    /**
     * Name passed to Algo.create for every data set builder this plugin creates.
     */
    private static final String ALOG_KEY = "kdtx_reporter";
    private static final Log logger = LogFactory.getLog(ReporterListDataPlugin.class);
    /**
     * Holds the overview ReporterResult last built on the current thread; only the overview branch
     * of query0 sets it, and this class neither reads nor removes it.
     */
    public static ThreadLocal<ReporterResult> threadLocal = new ThreadLocal<>();

    /**
     * Reads the report filter by key and formats each date in the system default zone with the
     * shared formatter. A missing date stays null, and every SQL helper then drops its date
     * condition, because they filter only when both ends are present.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {

        String viewType = reportQueryParam.getFilter().getString("reporter_view");
        String reporterType = reportQueryParam.getFilter().getString("reporter_type");
        long txSceneId = reportQueryParam.getFilter().getLong("tx_scene");
        int txType = reportQueryParam.getFilter().getInt("tx_type");
        Date startDate = reportQueryParam.getFilter().getDate("daterange_startdate");
        String startDateString = startDate==null?null:ReporterConstant.DATE_TIME_FORMATTER.format(startDate.toInstant().atZone(ZoneId.systemDefault()));
        Date endDate = reportQueryParam.getFilter().getDate("daterange_enddate");
        String endDateString = endDate==null?null:ReporterConstant.DATE_TIME_FORMATTER.format(endDate.toInstant().atZone(ZoneId.systemDefault()));

        KdtxReporterQueryParam kdtxReporterQueryParam = new KdtxReporterQueryParam(viewType, txSceneId, txType, reporterType, startDateString, endDateString);
        return query0(kdtxReporterQueryParam);
    }

    /**
     * Picks the data by view and source. "overview" yields a single row, and any other view value
     * yields one row per scene. "realtime" reads live counts, and any other source value reads
     * history. A txType of -1 means all types and adds the exception column; every other type
     * leaves it out, so each field list must match its value array in length and order.
     */
    private DataSet query0(KdtxReporterQueryParam kdtxReporterQueryParam) {
        String viewType = kdtxReporterQueryParam.getViewType();
        int txType = kdtxReporterQueryParam.getTxType();
        String reporterType = kdtxReporterQueryParam.getReporterType();
        DataType[] dataTypes = null;
        DataSetBuilder  builder = null;
        if ("overview".equals(viewType)) {
            ReporterResult reporterResult = null;
            // Only the exact string "realtime" selects live data; null or any other value falls
            // through to the history query.
            if ("realtime".equals(reporterType)) {
                reporterResult = getReporterResult(kdtxReporterQueryParam);
            } else {
                reporterResult = getHistoryReporterResult(kdtxReporterQueryParam);
            }
            // Equivalent to txType == -1: for example 0, 1 or 2 take the else branch and get the
            // six-column layout.
            if (Integer.toString(txType).equals("-1")){
                //全部事务类型，包含异常列
                dataTypes = new DataType[]{
                        DataType.StringType,
                        DataType.StringType,
                        DataType.StringType,
                        DataType.StringType,
                        DataType.StringType,
                        DataType.StringType,
                        DataType.StringType
                };
                // Seven columns, all declared as string type, matched to REPORTER_FIELDS by
                // position: total, success, exception, rollback, auto repair, manual repair, not
                // repaired, in that order.
                builder = Algo.create(ALOG_KEY).createDataSetBuilder(RowMetaFactory.createRowMeta(ReporterConstant.REPORTER_FIELDS, dataTypes));
                builder.append(new Object[]{
                        reporterResult.getTotal(),
                        reporterResult.getSuccess(),
                        reporterResult.getException(),
                        reporterResult.getRollback(),
                        reporterResult.getAutoRepair(),
                        reporterResult.getManualRepair(),
                        reporterResult.getNotRepair()
                });
            } else {
                //指定事务类型，不含异常列
                dataTypes = new DataType[]{
                        DataType.StringType,
                        DataType.StringType,
                        DataType.StringType,
                        DataType.StringType,
                        DataType.StringType,
                        DataType.StringType
                };
                // Six columns with exception omitted, so the order in
                // REPORTER_FIELDS_WITHOUT_EXCEPTION has to match the value array below.
                builder = Algo.create(ALOG_KEY).createDataSetBuilder(RowMetaFactory.createRowMeta(ReporterConstant.REPORTER_FIELDS_WITHOUT_EXCEPTION, dataTypes));
                builder.append(new Object[]{
                        reporterResult.getTotal(),
                        reporterResult.getSuccess(),
                        reporterResult.getRollback(),
                        reporterResult.getAutoRepair(),
                        reporterResult.getManualRepair(),
                        reporterResult.getNotRepair()
                });
            }
            // Set only after the overview row is appended; the scene view path leaves whatever
            // value the thread held before.
            threadLocal.set(reporterResult);
        } else {
            // Scene id to code lookup, fetched before the counts; a scene id missing from it gets
            // null in the code column.
            Map<String, String> sceneIdAndCode = getSceneIdAndCode();
            Map<String,ReporterResult> sceneViewInfoMap;
            // Same source rule as the overview: anything other than "realtime" reads the archived
            // per-scene counts.
            if ("realtime".equals(reporterType)) {
                sceneViewInfoMap = getReporterResultBySceneId(kdtxReporterQueryParam);
            } else {
                sceneViewInfoMap = getHistoryReporterResultBySceneId(kdtxReporterQueryParam);
            }

            if (Integer.toString(txType).equals("-1")){
                //全部事务类型，包含异常列
                dataTypes = new DataType[]{
                        DataType.StringType,
                        DataType.StringType,
                        DataType.StringType,
                        DataType.StringType,
                        DataType.StringType,
                        DataType.StringType,
                        DataType.StringType,
                        DataType.StringType,
                        DataType.StringType
                };
                builder = Algo.create(ALOG_KEY).createDataSetBuilder(RowMetaFactory.createRowMeta(ReporterConstant.SCENE_REPORTER_FIELDS, dataTypes));

                // One row per map entry in HashMap order, so row order is not fixed; an empty map
                // gives a data set with no rows.
                for (Map.Entry<String, ReporterResult> entry: sceneViewInfoMap.entrySet()
                     ) {
                    String sceneId = entry.getKey();
                    ReporterResult reporterResult = entry.getValue();
                    builder.append(new Object[]{
                            sceneId,
                            sceneIdAndCode.get(sceneId),
                            reporterResult.getTotal(),
                            reporterResult.getSuccess(),
                            reporterResult.getException(),
                            reporterResult.getRollback(),
                            reporterResult.getAutoRepair(),
                            reporterResult.getManualRepair(),
                            reporterResult.getNotRepair()
                    });
                }
            } else {
                //指定事务类型，不含异常列
                dataTypes = new DataType[]{
                        DataType.StringType,
                        DataType.StringType,
                        DataType.StringType,
                        DataType.StringType,
                        DataType.StringType,
                        DataType.StringType,
                        DataType.StringType,
                        DataType.StringType
                };
                builder = Algo.create(ALOG_KEY).createDataSetBuilder(RowMetaFactory.createRowMeta(ReporterConstant.SCENE_REPORTER_FIELDS_WITHOUT_EXCEPTION, dataTypes));
                // Same per-scene loop as above, with the exception value left out so each row has
                // eight values for eight columns.
                for (Map.Entry<String, ReporterResult> entry: sceneViewInfoMap.entrySet()
                ) {
                    String sceneId = entry.getKey();
                    ReporterResult reporterResult = entry.getValue();
                    builder.append(new Object[]{
                            sceneId,
                            sceneIdAndCode.get(sceneId),
                            reporterResult.getTotal(),
                            reporterResult.getSuccess(),
                            reporterResult.getRollback(),
                            reporterResult.getAutoRepair(),
                            reporterResult.getManualRepair(),
                            reporterResult.getNotRepair()
                    });
                }
            }
        }
        // Each of the four paths assigns builder, so it is set by this point.
        return builder.build();
    }

    /**
     * Runs seven count queries one after another into a single ReporterResult, each built by
     * getCompleteSql from the same filter. Each loop keeps the last row's value, and a query with
     * no rows leaves that count as ReporterResult starts it. Any exception is logged and the
     * partly filled result is returned, so a failure leaves the later counts unset instead of
     * failing the report.
     */
    public ReporterResult getReporterResult(KdtxReporterQueryParam kdtxReporterQueryParam) {
        //查询总事务数
        ReporterResult reporterResult = new ReporterResult();
        try {
            Map<String, Object> totalSqlAndParams = getCompleteSql(CommonSQL.QUERY_TOTAL_SQL, kdtxReporterQueryParam);
            // The SQL and its parameter array come from the same map, so placeholders and values
            // stay aligned.
            DB.query(DBRoute.of("sys"), (String) totalSqlAndParams.get("sql"), (Object[]) totalSqlAndParams.get("params"), rs -> {
                while (rs.next()) {
                    reporterResult.setTotal(rs.getInt("totals"));
                }
                return null;
            });
            //计算成功事务数
            Map<String, Object> successSqlAndParams = getCompleteSql(CommonSQL.QUERY_SUCCESS_SQL, kdtxReporterQueryParam);
            DB.query(DBRoute.of("sys"), (String) successSqlAndParams.get("sql"), (Object[]) successSqlAndParams.get("params"), rs -> {
                while (rs.next()) {
                    reporterResult.setSuccess(rs.getInt("successes"));
                }
                return null;
            });
            //计算回滚事务数
            Map<String, Object> rollbackSqlAndParams = getCompleteSql(CommonSQL.QUERY_ROLLBACK_SQL, kdtxReporterQueryParam);
            DB.query(DBRoute.of("sys"), (String) rollbackSqlAndParams.get("sql"), (Object[]) rollbackSqlAndParams.get("params"), rs -> {
                while (rs.next()) {
                    reporterResult.setRollback(rs.getInt("rollbacks"));
                }
                return null;
            });
            //计算异常事务数
            Map<String, Object> exceptionSqlAndParams = getCompleteSql(CommonSQL.QUERY_EXCEPTION_SQL, kdtxReporterQueryParam);
            DB.query(DBRoute.of("sys"), (String) exceptionSqlAndParams.get("sql"), (Object[]) exceptionSqlAndParams.get("params"), rs -> {
                while (rs.next()) {
                    reporterResult.setException(rs.getInt("exceptions"));
                }
                return null;
            });
            //计算自动修复事务数
            Map<String, Object> autoRepairSqlAndParams = getCompleteSql(CommonSQL.QUERY_AUTO_REPAIR_SQL, kdtxReporterQueryParam);
            DB.query(DBRoute.of("sys"), (String) autoRepairSqlAndParams.get("sql"), (Object[]) autoRepairSqlAndParams.get("params"), rs -> {
                while (rs.next()) {
                    reporterResult.setAutoRepair(rs.getInt("autoRepairs"));
                }
                return null;
            });
            //计算人工修复事务数
            Map<String, Object> manualRepairSqlAndParams = getCompleteSql(CommonSQL.QUERY_MANUAL_REPAIR_SQL, kdtxReporterQueryParam);
            DB.query(DBRoute.of("sys"), (String) manualRepairSqlAndParams.get("sql"), (Object[]) manualRepairSqlAndParams.get("params"), rs -> {
                while (rs.next()) {
                    reporterResult.setManualRepair(rs.getInt("manualRepairs"));
                }
                return null;
            });
            //计算不需修复事务数
            Map<String, Object> notRepairSqlAndParams = getCompleteSql(CommonSQL.QUERY_NOT_REPAIR_SQL, kdtxReporterQueryParam);
            DB.query(DBRoute.of("sys"), (String) notRepairSqlAndParams.get("sql"), (Object[]) notRepairSqlAndParams.get("params"), rs -> {
                while (rs.next()) {
                    reporterResult.setNotRepair(rs.getInt("notRepairs"));
                }
                return null;
            });
            //对总事务条数、回滚条数做特殊处理
            int type = kdtxReporterQueryParam.getTxType();
            // All-types case. Example: total 100, rollbacks 12 across all types, type-0 rollbacks
            // 5; the total becomes 100 - (12 - 5) = 93 and the rollback count becomes 5.
            if (Integer.parseInt("-1") == type) {
                //如果选择全部事务类型，回滚数只保留类型0事务的回滚数，总数相应扣减
                KdtxReporterQueryParam newParam = KdtxReporterQueryParam.copyFromKdtxReporterQueryParam(kdtxReporterQueryParam);
                newParam.setTxType(0);
                Map<String, Object> ecRollbackSqlAndParams = getCompleteSql(CommonSQL.QUERY_ROLLBACK_SQL, newParam);
                // Returns the first row's count, or 0 when the query returns no row; the result is
                // unboxed from Integer.
                int rollback = (Integer) DB.query(DBRoute.of("sys"), (String) ecRollbackSqlAndParams.get("sql"), (Object[]) ecRollbackSqlAndParams.get("params"), rs -> {
                    if (rs.next()) {
                        return rs.getInt("rollbacks");
                    }
                    return 0;
                });
                // Must run before setRollback below, since it reads the all-type rollback count
                // that line overwrites.
                reporterResult.setTotal(reporterResult.getTotal() - (reporterResult.getRollback() - rollback));
                reporterResult.setRollback(rollback);
            } else if (Integer.parseInt("1") == type
                    || Integer.parseInt("2") == type) {
                //这两种类型回滚数记为0，同时总事务数现在包含了回滚的事务数，需要把它减掉
                reporterResult.setTotal(reporterResult.getTotal() - reporterResult.getRollback());
                reporterResult.setRollback(0);
            }
        } catch (Exception e) {
            logger.error("Getting dtx reporter infos. Error: ", e);
        }
        return reporterResult;
    }

    /**
     * Reads all seven counts from a single history query row; when several rows come back, the
     * last one wins. No rollback rework is done here, and the filter's type is not used, because
     * getHistoryCompleteSql adds no type condition.
     */
    public ReporterResult getHistoryReporterResult(KdtxReporterQueryParam kdtxReporterQueryParam) {
        ReporterResult reporterResult = new ReporterResult();
        try {
            Map<String, Object> tenantViewSqlAndParams = getHistoryCompleteSql(HistorySQL.TENANT_VIEW_SQL.getSql(), kdtxReporterQueryParam);
            DB.query(DBRoute.of("sys"), (String) tenantViewSqlAndParams.get("sql"), (Object[]) tenantViewSqlAndParams.get("params"), rs -> {
                while (rs.next()) {
                    reporterResult.setTotal(rs.getInt("totals"));
                    reporterResult.setSuccess(rs.getInt("successes"));
                    reporterResult.setException(rs.getInt("exceptions"));
                    reporterResult.setRollback(rs.getInt("rollbacks"));
                    reporterResult.setAutoRepair(rs.getInt("autoRepairs"));
                    reporterResult.setManualRepair(rs.getInt("manualRepairs"));
                    reporterResult.setNotRepair(rs.getInt("notRepairs"));
                }
                return null;
            });
        } catch (Exception e) {
            logger.error("Getting history dtx reporter infos. Error: ", e);
        }
        return reporterResult;
    }

    /**
     * Per-scene version of the realtime counts. The total query seeds the map, and the six later
     * queries only update scenes already in it. A scene with other rows but no total, or a total
     * of 0, never appears in the result.
     */
    public Map<String, ReporterResult> getReporterResultBySceneId(KdtxReporterQueryParam kdtxReporterQueryParam) {
        //查询总事务数
        Map<String, ReporterResult> sceneViewInfoMap = new HashMap<>();

        try {
            // Scene queries go through getSceneViewCompleteSql, which places the conditions inside
            // the template rather than appending them.
            Map<String, Object> totalSqlAndParams = getSceneViewCompleteSql(SceneViewSQL.QUERY_TOTAL_SQL.getSql(),  kdtxReporterQueryParam);
            DB.query(DBRoute.of("sys"), (String) totalSqlAndParams.get("sql"), (Object[]) totalSqlAndParams.get("params"), rs -> {
                while (rs.next()) {
                    String sceneId = rs.getString("sceneId");
                    int totals = rs.getInt("totals");
                    // Zero-total scenes are skipped, which keeps empty scenes out of the report.
                    if (totals != 0) {
                        ReporterResult sceneResult = new ReporterResult();
                        sceneResult.setTotal(totals);
                        sceneResult.setSceneId(sceneId);
                        sceneViewInfoMap.put(sceneId, sceneResult);
                    }
                }
                return null;
            });
            //计算成功事务数
            Map<String, Object> successSqlAndParams = getSceneViewCompleteSql(SceneViewSQL.QUERY_SUCCESS_SQL.getSql(), kdtxReporterQueryParam);
            DB.query(DBRoute.of("sys"), (String) successSqlAndParams.get("sql"), (Object[]) successSqlAndParams.get("params"), rs -> {
                while (rs.next()) {
                    String sceneId = rs.getString("sceneId");
                    // Rows for scenes not seeded by the total query are ignored.
                    ReporterResult sceneResult = sceneViewInfoMap.get(sceneId);
                    if (sceneResult != null) {
                        sceneResult.setSuccess(rs.getInt("successes"));
                    }
                }
                return null;
            });
            //计算回滚事务数
            Map<String, Object> rollbackSqlAndParams = getSceneViewCompleteSql(SceneViewSQL.QUERY_ROLLBACK_SQL.getSql(), kdtxReporterQueryParam);
            DB.query(DBRoute.of("sys"), (String) rollbackSqlAndParams.get("sql"), (Object[]) rollbackSqlAndParams.get("params"), rs -> {
                while (rs.next()) {
                    String sceneId = rs.getString("sceneId");
                    ReporterResult sceneResult = sceneViewInfoMap.get(sceneId);
                    if (sceneResult != null) {
                        sceneResult.setRollback(rs.getInt("rollbacks"));
                    }
                }
                return null;
            });

            //计算异常事务数
            Map<String, Object> exceptionSqlAndParams = getSceneViewCompleteSql(SceneViewSQL.QUERY_EXCEPTION_SQL.getSql(), kdtxReporterQueryParam);
            DB.query(DBRoute.of("sys"), (String) exceptionSqlAndParams.get("sql"), (Object[]) exceptionSqlAndParams.get("params"), rs -> {
                while (rs.next()) {
                    String sceneId = rs.getString("sceneId");
                    ReporterResult sceneResult = sceneViewInfoMap.get(sceneId);
                    if (sceneResult != null) {
                        sceneResult.setException(rs.getInt("exceptions"));
                    }
                }
                return null;
            });
            //计算自动修复事务数
            Map<String, Object> autoRepairSqlAndParams = getSceneViewCompleteSql(SceneViewSQL.QUERY_AUTO_REPAIR_SQL.getSql(), kdtxReporterQueryParam);
            DB.query(DBRoute.of("sys"), (String) autoRepairSqlAndParams.get("sql"), (Object[]) autoRepairSqlAndParams.get("params"), rs -> {
                while (rs.next()) {
                    String sceneId = rs.getString("sceneId");
                    ReporterResult sceneResult = sceneViewInfoMap.get(sceneId);
                    if (sceneResult != null) {
                        sceneResult.setAutoRepair(rs.getInt("autoRepairs"));
                    }
                }
                return null;
            });
            //计算人工修复事务数
            Map<String, Object> manualRepairSqlAndParams = getSceneViewCompleteSql(SceneViewSQL.QUERY_MANUAL_REPAIR_SQL.getSql(), kdtxReporterQueryParam);
            DB.query(DBRoute.of("sys"), (String) manualRepairSqlAndParams.get("sql"), (Object[]) manualRepairSqlAndParams.get("params"), rs -> {
                while (rs.next()) {
                    String sceneId = rs.getString("sceneId");
                    ReporterResult sceneResult = sceneViewInfoMap.get(sceneId);
                    if (sceneResult != null) {
                        sceneResult.setManualRepair(rs.getInt("manualRepairs"));
                    }
                }
                return null;
            });
            //计算不需修复事务数
            Map<String, Object> notRepairSqlAndParams = getSceneViewCompleteSql(SceneViewSQL.QUERY_NOT_REPAIR_SQL.getSql(), kdtxReporterQueryParam);
            DB.query(DBRoute.of("sys"), (String) notRepairSqlAndParams.get("sql"), (Object[]) notRepairSqlAndParams.get("params"), rs -> {
                while (rs.next()) {
                    String sceneId = rs.getString("sceneId");
                    ReporterResult sceneResult = sceneViewInfoMap.get(sceneId);
                    if (sceneResult != null) {
                        sceneResult.setNotRepair(rs.getInt("notRepairs"));
                    }
                }
                return null;
            });
            //只有存在类型0事务回滚的场景保留回滚数，其余场景回滚数清零并从总数中扣除
            KdtxReporterQueryParam newParam = KdtxReporterQueryParam.copyFromKdtxReporterQueryParam(kdtxReporterQueryParam);
            newParam.setTxType(0);
            List<String> tccScenes = new ArrayList<>();
            //查询存在类型0事务回滚的场景
            Map<String, Object> tccRollbackSqlAndParams = getSceneViewCompleteSql(SceneViewSQL.QUERY_ROLLBACK_SQL.getSql(), newParam);
            // Any scene this query returns counts as having type-0 rollbacks, whatever number its
            // row carries.
            DB.query(DBRoute.of("sys"), (String) tccRollbackSqlAndParams.get("sql"), (Object[]) tccRollbackSqlAndParams.get("params"), rs -> {
                while (rs.next()) {
                    String sceneId = rs.getString("sceneId");
                    tccScenes.add(sceneId);
                }
                return null;
            });
            // Runs for every requested type, including -1. Example: scene A with total 20 and
            // rollback 3, not in the list, becomes 17 and 0; a listed scene keeps its counts.
            for (Map.Entry<String, ReporterResult> entry : sceneViewInfoMap.entrySet()
            ) {
                ReporterResult reporterResult = entry.getValue();
                if (!tccScenes.contains(reporterResult.getSceneId())) {
                    // Reads the rollback count before it is zeroed on the next line; swapping the
                    // two would subtract nothing.
                    reporterResult.setTotal(reporterResult.getTotal() - reporterResult.getRollback());
                    reporterResult.setRollback(0);
                }
            }
        } catch (Exception e) {
            logger.error("Getting dtx sceneView infos. Error: ", e);
        }
        return sceneViewInfoMap;
    }

    /**
     * Each history row becomes one ReporterResult keyed by sceneId. Zero totals are kept, a
     * repeated sceneId overwrites the earlier entry, and setSceneId is not called on these
     * results. Errors are logged, and whatever the map holds so far is returned.
     */
    public Map<String, ReporterResult> getHistoryReporterResultBySceneId(KdtxReporterQueryParam kdtxReporterQueryParam) {
        Map<String, ReporterResult> sceneViewInfoMap = new HashMap<>();
        try {
            Map<String, Object> sceneViewSqlAndParams = getHistoryCompleteSql(HistorySQL.SCENE_VIEW_SQL.getSql(),  kdtxReporterQueryParam);
            DB.query(DBRoute.of("sys"), (String) sceneViewSqlAndParams.get("sql"), (Object[]) sceneViewSqlAndParams.get("params"), rs -> {
                while (rs.next()) {
                    String sceneId = rs.getString("sceneId");
                    ReporterResult reporterResult = new ReporterResult();
                    reporterResult.setTotal(rs.getInt("totals"));
                    reporterResult.setSuccess(rs.getInt("successes"));
                    reporterResult.setException(rs.getInt("exceptions"));
                    reporterResult.setRollback(rs.getInt("rollbacks"));
                    reporterResult.setAutoRepair(rs.getInt("autoRepairs"));
                    reporterResult.setManualRepair(rs.getInt("manualRepairs"));
                    reporterResult.setNotRepair(rs.getInt("notRepairs"));
                    sceneViewInfoMap.put(sceneId, reporterResult);
                }
                return null;
            });

        } catch (Exception e) {
            logger.error("Getting dtx history sceneView infos. Error: ", e);
        }
        return sceneViewInfoMap;
    }

    /**
     * Appends conditions to the end of the CommonSQL text, so that text must end where " and ..."
     * can follow. Returns "sql" as a String and "params" as an Object[]; callers cast by those
     * keys.
     */
    public static Map<String, Object> getCompleteSql(CommonSQL sql, KdtxReporterQueryParam kdtxReporterQueryParam) {
        Map<String, Object> completeResult = new HashMap<>();
        StringBuilder whereSql = new StringBuilder(sql.getSql());
        List<Object> params = new ArrayList<>();
        long sceneId = kdtxReporterQueryParam.getTxSceneId();
        int type = kdtxReporterQueryParam.getTxType();
        String startDate = kdtxReporterQueryParam.getStartDate();
        String endDate = kdtxReporterQueryParam.getEndDate();

        // A scene id of 0 means all scenes, so no condition is added.
        if(sceneId != 0L){
            whereSql.append(" and t.fscenes_tx_id = ?");
            params.add(sceneId);
        }
        if(type != -1){
            whereSql.append(" and t.ftx_type = ?");
            params.add(type);
        } else if(sql == CommonSQL.QUERY_ROLLBACK_INFO_SQL) {
            whereSql.append(" and t.ftx_type = ?");
            params.add(0);
        }

        // LocalDate.parse expects ISO yyyy-MM-dd text and throws DateTimeParseException otherwise,
        // which the callers catch and log. The upper bound is exclusive and set to the day after
        // the end, so an end day D gives fcreate_time < D+1 and takes in all of day D.
        if(startDate != null && endDate != null){
            whereSql.append(" and (t.fcreate_time >= ?")
                    .append(" and t.fcreate_time < ?)");
            params.add(LocalDate.parse(startDate));
            params.add(LocalDate.parse(endDate).plusDays(1));
        }

        completeResult.put("sql", whereSql.toString());
        completeResult.put("params", params.toArray());
        return completeResult;
    }

    /**
     * Builds the same scene, type and date conditions as getCompleteSql, but inserts them through
     * String.format at the template's %s. There is no rollback-info special case here, so type -1
     * adds no type condition for any template.
     */
    public Map<String, Object> getSceneViewCompleteSql(String sql, KdtxReporterQueryParam kdtxReporterQueryParam) {
        Map<String, Object> completeResult = new HashMap<>();
        StringBuilder whereSql = new StringBuilder();
        List<Object> params = new ArrayList<>();
        long sceneId = kdtxReporterQueryParam.getTxSceneId();
        String startDate = kdtxReporterQueryParam.getStartDate();
        String endDate = kdtxReporterQueryParam.getEndDate();
        int type = kdtxReporterQueryParam.getTxType();
        if(sceneId != 0L){
            whereSql.append(" and t.fscenes_tx_id = ?");
            params.add(sceneId);
        }
        if(type != -1){
            whereSql.append(" and t.ftx_type = ?");
            params.add(type);
        }

        if(startDate != null && endDate != null){
            whereSql.append(" and (t.fcreate_time >= ?")
                    .append(" and t.fcreate_time < ?)");
            params.add(LocalDate.parse(startDate));
            params.add(LocalDate.parse(endDate).plusDays(1));
        }

        // String.format uses the builder's text in place of %s; any other percent sign in the
        // template must be written as %% or formatting fails.
        completeResult.put("sql", String.format(sql, whereSql));
        completeResult.put("params", params.toArray());
        return completeResult;
    }

    /**
     * Filter builder for archived data: it uses farchive_date instead of fcreate_time for the
     * range and adds no type condition, so the requested type never narrows history queries.
     */
    public Map<String, Object> getHistoryCompleteSql(String sql, KdtxReporterQueryParam kdtxReporterQueryParam) {
        Map<String, Object> completeResult = new HashMap<>();
        StringBuilder whereSql = new StringBuilder();
        List<Object> params = new ArrayList<>();
        long sceneId = kdtxReporterQueryParam.getTxSceneId();
        String startDate = kdtxReporterQueryParam.getStartDate();
        String endDate = kdtxReporterQueryParam.getEndDate();

        if(sceneId != 0L){
            whereSql.append(" and t.fscenes_tx_id = ?");
            params.add(sceneId);
        }
        if(startDate != null && endDate != null){
            whereSql.append(" and (t.farchive_date >= ?")
                    .append(" and t.farchive_date < ?)");
            // Same inclusive-end rule as the live queries: the bound is the day after the end
            // date, and the comparison is strictly less than.
            params.add(LocalDate.parse(startDate));
            params.add(LocalDate.parse(endDate).plusDays(1));
        }

        completeResult.put("sql", String.format(sql, whereSql));
        completeResult.put("params", params.toArray());
        return completeResult;
    }

    /**
     * Maps each scene id returned by DtxCompensate().queryTxSceneInfo() to its code; if an id
     * repeats, the last code wins.
     */
    private Map<String, String> getSceneIdAndCode(){
        Map<String,String> map = new HashMap<>(16);
        List<BaseTxSceneInfo> txSceneInfoList = new DtxCompensate().queryTxSceneInfo();
        for (BaseTxSceneInfo baseTxSceneInfo : txSceneInfoList){
            map.put(baseTxSceneInfo.getId(),baseTxSceneInfo.getCode());
        }
        return map;
    }
}
