/*
 * Supplies the rows for a report of business entries recorded for distributed transactions. When
 * the distributed-transaction app is not deployed, `query` returns an empty data set with the same
 * five-column layout. Otherwise it reads the search filter, turns the optional time bounds into
 * text and passes everything to `getBusinessInfo`. `getBusinessInfo` asks the dispatch service for
 * matching entries and copies each one into a row. Both paths build their layout from the shared
 * `listFields` array, so the empty and the filled results look the same to the report.
 */
package kd.bos.cbs.plugin.kdtx.rpt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.cbs.plugin.kdtx.common.Constant;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.kdtx.common.constant.AppInfo;
import kd.bos.kdtx.common.entity.BusinessEntryInfo;
import kd.bos.kdtx.common.param.BusinessParam;
import kd.bos.kdtx.common.service.DtxTxDispatchService;
import kd.bos.service.lookup.ServiceLookup;

public class TxBusinessListDataPlugin extends AbstractReportListDataPlugin {
    /**
     * Column names of every row this plugin returns. Their order must match the `dataTypes` arrays
     * and the value order in `getBusinessInfo`, where the last column is a timestamp.
     */
    private static String[] listFields = new String[]{"xid", "branch_xid", "business_type", "business_id","create_time"};

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // Without the distributed-transaction app the service is never called, and the report
        // shows an empty list instead of failing.
        if(!Constant.isTccApp()){
            // 返回一个空的结果集
            DataType[] dataTypes = new DataType[]{
                    DataType.StringType,
                    DataType.StringType,
                    DataType.StringType,
                    DataType.StringType,
                    DataType.TimestampType};
            DataSetBuilder dataSetBuilder = Algo.create("kdtx_business_info").createDataSetBuilder(RowMetaFactory.createRowMeta(listFields, dataTypes));
            return dataSetBuilder.build();
        }
        // The filter values go unchanged into `BusinessParam`, so any limit on the result size is
        // applied by the service.
        int limitSize = reportQueryParam.getFilter().getInt("search_limit_size");
        String xid = reportQueryParam.getFilter().getString("search_xid");
        String businessType = reportQueryParam.getFilter().getString("search_business_type");
        String businessId = reportQueryParam.getFilter().getString("search_business_id");
        Date startTimeFrom = reportQueryParam.getFilter().getDate("search_start_time");
        Date startTimeTo = reportQueryParam.getFilter().getDate("search_end_time");
        // The bounds reach the service as text at seconds precision on a 24-hour clock, such as
        // "2024-03-05 14:07:09". `SimpleDateFormat` with no zone set formats in the JVM default
        // time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startTimeFromStr = null;
        String startTimeToStr = null;
        // A missing bound stays null, and that null is what `BusinessParam` receives for that side
        // of the range.
        if (startTimeFrom != null ){
            startTimeFromStr = sdf.format(startTimeFrom);
        }
        if (startTimeTo != null){
            startTimeToStr = sdf.format(startTimeTo);
        }
        return getBusinessInfo(xid, businessType, businessId, startTimeFromStr, startTimeToStr,limitSize);
    }

    public DataSet getBusinessInfo(String xid, String businessType, String businessId, String startTime , String endTime,int limitSize) {
        // The app id is resolved first because the service lookup is routed by app id.
        String appId = ServiceLookup.getServiceAppId(AppInfo.APP_ID.getName());
        DtxTxDispatchService dtxTxDispatchService = ServiceLookup.lookup(DtxTxDispatchService.class, appId);
        BusinessParam param = new BusinessParam();
        param.setXid(xid);
        param.setBusinessType(businessType);
        param.setBusinessId(businessId);
        param.setCreateTimeFrom(startTime);
        param.setCreateTimeTo(endTime);
        param.setLimitSize(limitSize);
        List<BusinessEntryInfo> businessEntryInfos = dtxTxDispatchService.queryBusinessEntry(param);
        DataType[] dataTypes = new DataType[]{
                DataType.StringType,
                DataType.StringType,
                DataType.StringType,
                DataType.StringType,
                DataType.TimestampType};
        DataSetBuilder dataSetBuilder = Algo.create("kdtx_business_info").createDataSetBuilder(RowMetaFactory.createRowMeta(listFields, dataTypes));
        // Each returned entry becomes one row. The `branch_xid` column is filled from
        // `getBranchId`.
        for (BusinessEntryInfo business : businessEntryInfos) {
            dataSetBuilder.append(new Object[]{
                    business.getXid(),
                    business.getBranchId(),
                    business.getBusinessType(),
                    business.getBusinessId(),
                    business.getCreateTime()
            });
        }
        return dataSetBuilder.build();
    }
}
