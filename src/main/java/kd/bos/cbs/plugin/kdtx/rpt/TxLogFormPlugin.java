/*
 * Drives a distributed-transaction report form. On registration it listens for toolbar item clicks
 * and for hyperlink clicks in the report list. After new data is created it fills the
 * search_tx_sceneid combo with the scenes returned by a shared Compensate, or shows a tip and
 * stops when Constant.isTccApp() is false. Clicking a hyperlink opens the dtx_query_business
 * report in a new main tab, filtered by the xid of the clicked row.
 */
package kd.bos.cbs.plugin.kdtx.rpt;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.cbs.plugin.kdtx.DtxCompensate;
import kd.bos.cbs.plugin.kdtx.common.Constant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.kdtx.sdk.compensate.Compensate;
import kd.bos.kdtx.sdk.entity.BaseTxSceneInfo;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class TxLogFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /**
     * One DtxCompensate shared by every instance of the form plugin.
     */
    private static Compensate compensate= getCompensateImpl();
    /**
     * Field key used to read the transaction id from a report row.
     */
    public static final String KEY_XID = "xid";

    public static final String FORM_ID_DTX_QUERY_BUSINESS="dtx_query_business";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");

        // The list control must be a ReportList, otherwise the cast throws ClassCastException.
        ReportList control = (ReportList) this.getView().getControl("reportlistap");
        control.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Returns before the scene combo is filled, so the combo stays empty.
        if(!Constant.isTccApp()){
            this.getView().showTipNotification(BosRes.get("bos-cbs-plugin", "DTXTxCompensateListPlugin_2", "未部署分布式事务应用，无法启用分布式事务功能。"));
            return;
        }
        ComboEdit txComboEdit = (ComboEdit)this.getControl("search_tx_sceneid");
        List<BaseTxSceneInfo> txSceneInfoList = compensate.queryTxSceneInfo();
        // Each scene becomes one combo item, with its name as the caption and its id as the value.
        // An empty scene list gives an empty combo.
        List<ComboItem> items = new ArrayList<>(txSceneInfoList.size());
        for (BaseTxSceneInfo txSceneInfo : txSceneInfoList) {
            ComboItem comboItem = new ComboItem(new LocaleString(txSceneInfo.getName()), txSceneInfo.getId());
            items.add(comboItem);
        }
        txComboEdit.setComboItems(items);
    }

    private static Compensate getCompensateImpl() {
        return new DtxCompensate();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        IReportView reportView = this.getView();
        // Assumes the view is a ReportView so that the clicked row's data can be read from its
        // report model.
        DynamicObject dynamicObject=((ReportView) reportView).getReportList().getReportModel().getRowData(rowIndex);
        String xid = (String) dynamicObject.get(KEY_XID);
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId(FORM_ID_DTX_QUERY_BUSINESS);
        rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam rqp = new ReportQueryParam();
        FilterInfo filterInfo = new FilterInfo();
        // search_xid is the filter key that the list data plugins in this package read as the
        // transaction id.
        filterInfo.addFilterItem("search_xid",xid);
        rqp.setFilter(filterInfo);
        rsp.setQueryParam(rqp);
        reportView.showForm(rsp);
    }
}
