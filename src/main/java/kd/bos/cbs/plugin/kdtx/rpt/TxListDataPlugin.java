/*
 * Builds the row data for a distributed-transaction list report. When Constant.isTccApp() is false
 * it returns an empty data set that still has the ten report columns. Otherwise it reads the
 * report's search filter fields and converts them to the types the SDK expects. It packs them into
 * a BaseListTxInfoParam and returns the result of listTxInfoDataSet on a shared static Compensate.
 * The PAGE_ID filter value picks two settings through the two switch helpers: the list type (all
 * transactions or exception transactions only) and the DtxType (TCC or EC).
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
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.sdk.compensate.Compensate;
import kd.bos.kdtx.sdk.constant.BaseTxListType;
import kd.bos.kdtx.sdk.param.BaseListTxInfoParam;
import kd.bos.util.StringUtils;

public class TxListDataPlugin extends AbstractReportListDataPlugin {
    /**
     * One DtxCompensate, created when the class loads and shared by every instance of this plugin.
     */
    private static Compensate compensate = getCompensateImpl();
    /**
     * Column names for the empty result; position i must line up with dataTypes[i] in query.
     */
    private static String[] listTxFields = {"XID", "STATUS", "TX_CREATED_TIME", "TX_SCENEID","TASK_COMMIT_RETRY_COUNT","TASK_ROLLBACK_RETRY_COUNT","MAN_COMMIT_RETRY_COUNT","MAN_ROLLBACK_RETRY_COUNT","TX_DESC","TX_TYPE"};
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        if (!Constant.isTccApp()) {
            // Ten types matched index by index to listTxFields, so TX_SCENEID at index 3 is
            // LongType and TX_DESC and TX_TYPE at the end are strings.
            DataType[] dataTypes = new DataType[]{
                    DataType.StringType, DataType.IntegerType, DataType.TimestampType,DataType.LongType,DataType.IntegerType
                    ,DataType.IntegerType,DataType.IntegerType,DataType.IntegerType , DataType.StringType , DataType.StringType };
            DataSetBuilder builder = Algo.create("tcc_tx_list").createDataSetBuilder(
                    RowMetaFactory.createRowMeta(listTxFields, dataTypes));
            // No rows are added, so the report shows an empty table with the normal column layout.
            return builder.build();
        }

        boolean splitPage = false;
        String xid = reportQueryParam.getFilter().getString("search_xid");
        int limitSize = reportQueryParam.getFilter().getInt("search_limit_size");
        // Paging is switched on only for a positive limit. A limit of 0 or less leaves splitPage
        // false, but the raw limit is still passed to the builder.
        if(limitSize > 0){
            splitPage = true;
        }
        int txType = reportQueryParam.getFilter().getInt("search_tx_type");
        long txSceneId = reportQueryParam.getFilter().getLong("search_tx_sceneid");
        int status = reportQueryParam.getFilter().getInt("search_status");
        String secondStatusStr = reportQueryParam.getFilter().getString("search_secondstatus");
        int resultType = reportQueryParam.getFilter().getInt("search_result_type");
        String bizId = reportQueryParam.getFilter().getString("search_biz_id");

        // -1 stands for "no second status" when the field is blank. Non-numeric text makes
        // Integer.parseInt throw NumberFormatException.
        int secondStatus = -1;
        if(!StringUtils.isEmpty(secondStatusStr)){
            secondStatus = Integer.parseInt(secondStatusStr);
        }
        Date txCreatedTimeFrom = reportQueryParam.getFilter().getDate("search_tx_created_time_f");
        Date txCreatedTimeTo = reportQueryParam.getFilter().getDate("search_tx_created_time_t");
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. Each time
        // bound is sent as text in this pattern, and a bound that was not entered stays null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String txCreatedTimeFromStr = null;
        String txCreatedTimeToStr = null;
        if (txCreatedTimeFrom != null) {
            txCreatedTimeFromStr = sdf.format(txCreatedTimeFrom);
        }
        if (txCreatedTimeTo != null) {
            txCreatedTimeToStr = sdf.format(txCreatedTimeTo);
        }
        // The start is fixed at 0, so only the first page, up to limitSize rows, is requested.
        BaseListTxInfoParam baseListTxInfoParam = BaseListTxInfoParam.custom()
                .setXid(xid)
                .setTxSceneId(txSceneId)
                .setStatus(status)
                .setTxCreatedTimeFrom(txCreatedTimeFromStr)
                .setTxCreatedTimeTo(txCreatedTimeToStr)
                .setStart(0)
                .setLimit(limitSize)
                .setSplitPage(splitPage)
                .setExceptionResultType(resultType)
                .setBaseTxListType(transformQueryType(reportQueryParam.getFilter().getString("PAGE_ID")))
                .setDtxType(transformDtxType(reportQueryParam.getFilter().getString("PAGE_ID")))
                .setTxType(txType)
                .setBizId(bizId)
                .setSecondStatus(secondStatus)
                .build();

        // The SDK result is cast to DataSet for the report framework.
        return (DataSet) compensate.listTxInfoDataSet(baseListTxInfoParam);
    }

    /**
     * Maps the page id to a transaction kind: both TCC page ids give TCC and both EC page ids give
     * EC. Unlike transformQueryType there is no null check, so a null id throws
     * NullPointerException from the switch, and any other id throws RuntimeException.
     */
    private DtxType transformDtxType(String dtxType) {
        switch (dtxType) {
            case "dtx_query_report":
            case "dtx_compensate":
                return DtxType.TCC;
            case "dtx_ec_query_report":
            case "dtx_ec_compensate":
                return DtxType.EC;
            default:
                throw new RuntimeException("invalid dtx type! type: " + dtxType);
        }
    }

    /**
     * A null id or a query-report page lists all transactions. A compensate page lists only
     * exception transactions. Any other id throws RuntimeException.
     */
    private BaseTxListType transformQueryType(String queryType) {
        if (queryType == null) {
            return BaseTxListType.TX_ALL;
        }
        switch (queryType) {
            case "dtx_query_report":
            case "dtx_ec_query_report":
                return BaseTxListType.TX_ALL;
            case "dtx_compensate":
            case "dtx_ec_compensate":
                return BaseTxListType.EXCEPTION_TX_ALL;
            default:
                throw new RuntimeException("invalid query type! type: " + queryType);
        }
    }

    private static Compensate getCompensateImpl() {
        return new DtxCompensate();
    }
}
