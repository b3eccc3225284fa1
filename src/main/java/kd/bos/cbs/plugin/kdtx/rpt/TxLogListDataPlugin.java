/*
 * Builds the row data for a distributed-transaction log report. When Constant.isTccApp() is false
 * it returns an empty data set with the twelve log columns. Otherwise it reads the search filter
 * fields and formats the time bounds as text. It passes everything in a BaseListTxLogParam to
 * listTxLog on a shared static Compensate and returns the result cast to DataSet.
 */
package kd.bos.cbs.plugin.kdtx.rpt;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.cbs.plugin.kdtx.DtxCompensate;
import kd.bos.cbs.plugin.kdtx.common.Constant;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.kdtx.sdk.compensate.Compensate;
import kd.bos.kdtx.sdk.param.BaseListTxLogParam;

public class TxLogListDataPlugin extends AbstractReportListDataPlugin {
    /**
     * One DtxCompensate, created at class load and shared by all instances.
     */
    private static Compensate compensate = getCompensateImpl();
    /**
     * Column names for the empty result; position i must match dataTypes[i] in query.
     */
    private static String[] listlogFields = { "xid", "action_type", "branch_clazz",
            "branch_desc","branch_xid","remark","trigger_type","tx_desc","start_time","end_time","result","traceid"};
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        if (!Constant.isTccApp()) {
            // Twelve types matched index by index to listlogFields: start_time and end_time at
            // indexes 8 and 9 are timestamps, result at index 10 is an integer, and the rest are
            // strings.
            DataType[] dataTypes = new DataType[]{
                       DataType.StringType, DataType.StringType, DataType.StringType,
                       DataType.StringType,DataType.StringType,DataType.StringType,DataType.StringType,DataType.StringType,
                    DataType.TimestampType,DataType.TimestampType, DataType.IntegerType,DataType.StringType};
            DataSetBuilder builder = Algo.create("tcc_tx_log").createDataSetBuilder(
                    RowMetaFactory.createRowMeta(listlogFields, dataTypes));
            return builder.build();
        }

        boolean splitPage = false;
        String xid = reportQueryParam.getFilter().getString("search_xid");
        int limitSize = reportQueryParam.getFilter().getInt("search_limit_size");
        // Paging is on only for a positive limit; 0 or less leaves splitPage false while the raw
        // limit is still passed on.
        if(limitSize > 0){
            splitPage = true;
        }
        long txSceneId = reportQueryParam.getFilter().getLong("search_tx_sceneid");
        String branchXid = reportQueryParam.getFilter().getString("search_branch_xid");
        String branchDesc = reportQueryParam.getFilter().getString("search_branch_desc");
        String branchClazz = reportQueryParam.getFilter().getString("search_branch_clazz");
        int actionType = reportQueryParam.getFilter().getInt("search_action_type");
        int triggerType = reportQueryParam.getFilter().getInt("search_trigger_type");
        // The search_result field supplies the value passed in the status position of the
        // parameter object.
        int status = reportQueryParam.getFilter().getInt("search_result");
        // The lower bound comes from search_start_time_f and the upper bound from
        // search_end_time_t. Both are sent as the range on the start time, and an empty bound
        // stays null.
        Date startTimeFrom = reportQueryParam.getFilter().getDate("search_start_time_f");
        Date startTimeTo = reportQueryParam.getFilter().getDate("search_end_time_t");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String startTimeFromStr = null;
        String startTimeToStr = null;
        if (startTimeFrom != null) {
            startTimeFromStr = sdf.format(startTimeFrom);
        }
        if (startTimeTo != null) {
            startTimeToStr = sdf.format(startTimeTo);
        }
        // The constructor is positional, so the argument order must match BaseListTxLogParam. The
        // start is fixed at 0, so only the first page of up to limitSize rows is asked for.
        return (DataSet) compensate.listTxLog(
                new BaseListTxLogParam(
                        xid,
                        txSceneId,
                        startTimeFromStr,
                        startTimeToStr,
                        branchXid,
                        branchDesc,
                        branchClazz,
                        actionType,
                        triggerType,
                        status,
                        0,
                        limitSize,
                        splitPage));
    }

    private static Compensate getCompensateImpl() {
        return new DtxCompensate();
    }
}
