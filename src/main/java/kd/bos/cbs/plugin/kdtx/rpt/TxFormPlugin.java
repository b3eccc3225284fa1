/*
 * Drives a report form that lists distributed transactions and lets the user act on the selected
 * rows. `registerListener` wires the toolbar and the list hyperlinks, `afterCreateNewData` fills
 * the scene filter, and `beforeQuery` tags each query with the page's entity id. `itemClick` reads
 * the selected row indexes from the client view state. Retry and timeout rollback send every
 * selected row to the shared `Compensate` instance. The view actions and manual compensation open
 * other forms for a single row. Unlock first asks for confirmation and does the work in
 * `confirmCallBack`. `closedCallBack` refreshes the list after a modal compensation that returns
 * 1.
 */
package kd.bos.cbs.plugin.kdtx.rpt;

import com.google.common.base.Joiner;

import dm.jdbc.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.cbs.plugin.kdtx.DtxCompensate;
import kd.bos.cbs.plugin.kdtx.common.Constant;
import kd.bos.cbs.plugin.tools.OperationLogUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.response.CompensateResponse;
import kd.bos.kdtx.sdk.compensate.Compensate;
import kd.bos.kdtx.sdk.entity.BaseTxSceneInfo;
import kd.bos.log.api.AppLogInfo;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.ExceptionUtils;

public class TxFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    /**
     * Row field name for the transaction id. It is also the key in retry maps and the custom
     * parameter that the opened forms receive.
     */
    public static final String KEY_XID = "xid";
    public static final String KEY_SCENE_ID = "tx_sceneid";

    public static final String FORM_ID_DTX_LOG_REPORT = "dtx_log_report";

    public static final String FORM_ID_DTX_QUERY_BUSINESS = "dtx_query_business";

    public static final String FORM_ID_DTX_BRANCH_PARAMS = "kdtx_branch_params";

    public static final String RETRY = "retry";

    public static final String PREPARE_TIMEOUT_ROLLBACK = "prepare_timeout_rollback";

    public static final String MANUAL_COMPENSATE = "manual_compensate";

    public static final String VIEW_BUSINESS_IDS = "view_businessids";

    public static final String VIEW_BRANCH_PARAMS = "view_branch_params";
    /**
     * Also used as the callback id of the unlock confirmation, and `confirmCallBack` checks it.
     */
    private static final String UNLOCK = "unlock";

    /**
     * Key under which a row's second-branch sequence is sent in each retry map.
     */
    public static final String SEQ = "seq";

    /**
     * Row field that holds the second-branch sequence read for a retry.
     */
    public static final String SEQ_KEY = "second_branch_seq";



    /**
     * Created once when the class loads, through `getCompensateImpl`, and shared by every instance
     * of this plugin.
     */
    private static Compensate compensate = getCompensateImpl();


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        ReportList control = (ReportList) this.getView().getControl("reportlistap");
        // Hyperlink clicks in the report list come back to `hyperLinkClick`.
        control.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Without the distributed-transaction app only a tip is shown, and the scene combo keeps
        // no items.
        if(!Constant.isTccApp()){
            this.getView().showTipNotification(BosRes.get("bos-cbs-plugin", "DTXTxCompensateListPlugin_2", "未部署分布式事务应用，无法启用分布式事务功能。", new Object[0]));
        return;
        }
        ComboEdit txComboEdit = (ComboEdit)this.getControl("search_tx_sceneid");
        // Each scene becomes one combo item that shows its name and submits its id.
        List<BaseTxSceneInfo> txSceneInfoList = compensate.queryTxSceneInfo();
        List<ComboItem> items = new ArrayList<>(txSceneInfoList.size());
        for (BaseTxSceneInfo txSceneInfo: txSceneInfoList) {
            ComboItem comboItem = new ComboItem(new LocaleString(txSceneInfo.getName()), txSceneInfo.getId());
            items.add(comboItem);
        }
        txComboEdit.setComboItems(items);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // The current form's entity id goes into every query's filter under `PAGE_ID`.
        queryParam.getFilter().addFilterItem("PAGE_ID",this.getView().getEntityId());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        IReportView reportView = (IReportView) this.getView();
        // The selection comes from the client view state of the list. `selRows` holds the indexes
        // of the selected rows.
        IClientViewProxy clientViewProxy =  (IClientViewProxy)reportView.getService(IClientViewProxy.class);
        Map<String, Object> listStateMap = ( Map<String, Object>
          )clientViewProxy.getViewState("reportlistap");
        List<Integer> rows = (List<Integer>)listStateMap.get("selRows");
        String VIEW_LOG = "view_log";
        // Only these seven toolbar keys are handled here. Any other key gets just the superclass
        // handling.
        if (StringUtils.equals(VIEW_LOG,evt.getItemKey())
            || StringUtils.equals(RETRY,evt.getItemKey())
            || StringUtils.equals(PREPARE_TIMEOUT_ROLLBACK,evt.getItemKey())
            || StringUtils.equals(MANUAL_COMPENSATE,evt.getItemKey())
            || StringUtils.equals(VIEW_BUSINESS_IDS,evt.getItemKey())
            || StringUtils.equals(VIEW_BRANCH_PARAMS,evt.getItemKey())
            || StringUtils.equals(UNLOCK,evt.getItemKey())){
            // This empty-selection check is shared by all seven actions, so the branches below can
            // rely on at least one selected row.
            if(rows == null || rows.isEmpty()){
                reportView.showTipNotification(BosRes.get("bos-cbs-plugin", "DTXTxCompensateListPlugin_0", "请选择需要操作的事务。", new Object[0]));
                return;
            }

            if (StringUtils.equals(RETRY,evt.getItemKey())){
                // Builds one map per selected row, holding its xid and second-branch sequence, and
                // retries them all in a single call.
                List<Map<String,String>> infos = new ArrayList<>(rows.size());
                for (Integer rowIndex:rows) {
                    Map<String,String> data = new HashMap<>();
                    DynamicObject dynamicObject = ((ReportView) reportView).getReportList().getReportModel().getRowData(rowIndex);
                    String xid = (String)dynamicObject.get("xid");
                    String seq = (String) dynamicObject.get(SEQ_KEY);
                    data.put(KEY_XID,xid);
                    data.put(SEQ,seq);
                    infos.add(data);
                }
                CompensateResponse compensateResponse = compensate.manuallyRetry(infos);
                List<CompensateResponse.TxInfo> wrongTxList = compensateResponse.getWrongTxList();
                List<CompensateResponse.TxInfo> errTxList = compensateResponse.getErrTxList();
                String desc;
                // Refused transactions take priority over failures. If both lists are non-empty,
                // only the refused ones are reported and the failures go unmentioned. `Joiner`
                // joins the `TxInfo` entries with commas using their `toString`.
                if (wrongTxList != null && wrongTxList.size() > 0){
                    desc = BosRes.get("bos-cbs-plugin", "TXFormPlugin_3", "[%s] 不能进行此操作。", Joiner.on(",").join(wrongTxList));
                    reportView.showTipNotification(desc);
                }else if(errTxList != null && errTxList.size() > 0){
                    desc = BosRes.get("bos-cbs-plugin", "TXFormPlugin_4", "[%s] 重试失败。", Joiner.on(",").join(errTxList));
                    reportView.showMessage(desc);
                }else{
                    desc = BosRes.get("bos-cbs-plugin", "TXFormPlugin_5", "重试成功。");
                    reportView.showSuccessNotification(desc);
                }
               // The operation log records whichever message was chosen, then `refresh` reloads
               // the list so the changed states appear.
               AppLogInfo appLogInfo = OperationLogUtil.buildLogInfo(desc, 0L, BosRes.get("bos-cbs-plugin", "DTXTxCompensateListPlugin_17", "事务补偿重试", new Object[0]), this.getView());
               OperationLogUtil.writeLog(Collections.singletonList(appLogInfo));
               reportView.refresh();
            }

            if (StringUtils.equals(PREPARE_TIMEOUT_ROLLBACK,evt.getItemKey())){
                // Timeout rollback needs only the xids. It follows the same
                // refused-then-failed-then-success reporting, logging and refresh as retry.
                List<String> xids = new ArrayList<>(rows.size());
                for (Integer rowIndex:rows) {
                    DynamicObject dynamicObject = ((ReportView) reportView).getReportList().getReportModel().getRowData(rowIndex);
                    xids.add((String)dynamicObject.get("xid"));
                }
                CompensateResponse compensateResponse = compensate.prepareTimeoutRollback(xids);
                List<CompensateResponse.TxInfo> wrongTxList = compensateResponse.getWrongTxList();
                List<CompensateResponse.TxInfo> errTxList = compensateResponse.getErrTxList();
                String desc;
                if (wrongTxList != null && wrongTxList.size() > 0){
                    desc = BosRes.get("bos-cbs-plugin", "TXFormPlugin_3", "[%s] 不能进行此操作。", Joiner.on(",").join(wrongTxList));
                    reportView.showTipNotification(desc);
                }else if(errTxList != null && errTxList.size() > 0){
                    desc = BosRes.get("bos-cbs-plugin", "TXFormPlugin_6", "[%s] prepare超时回滚失败。", Joiner.on(",").join(errTxList));
                    reportView.showMessage(desc);
                }else{
                    desc = BosRes.get("bos-cbs-plugin", "TXFormPlugin_7", "回滚成功。");
                    reportView.showSuccessNotification(desc);
                }
               AppLogInfo appLogInfo = OperationLogUtil.buildLogInfo(desc, 0L, BosRes.get("bos-cbs-plugin", "DTXTxCompensateListPlugin_18", "事务补偿回滚", new Object[0]), this.getView());
               OperationLogUtil.writeLog(Collections.singletonList(appLogInfo));
               reportView.refresh();
            }

            if (StringUtils.equals(VIEW_LOG,evt.getItemKey())) {
                // Opening views works on a single transaction, so more than one selected row stops
                // the action. `rows.get(0)` is then the only selected index.
                if(rows.size() > 1){
                    reportView.showTipNotification(BosRes.get("bos-cbs-plugin", "DTXTxCompensateListPlugin_1", "只能选择一个事务查看。", new Object[0]));
                    return;
                }
                int rowIndex = rows.get(0);
                DynamicObject dynamicObject = ((ReportView) reportView).getReportList().getReportModel().getRowData(rowIndex);
                String xid = (String)dynamicObject.get("xid");
                String txSceneId = (String)dynamicObject.get(KEY_SCENE_ID);
                // Opens the log report in a new main tab with its filter preset to this row's xid
                // and scene id.
                ReportShowParameter rsp = new ReportShowParameter();
                rsp.setFormId(FORM_ID_DTX_LOG_REPORT);
                rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                ReportQueryParam rqp = new ReportQueryParam();
                FilterInfo filterInfo = new FilterInfo();
                filterInfo.addFilterItem("search_xid", xid);
                filterInfo.addFilterItem("search_tx_sceneid", txSceneId);
                rqp.setFilter(filterInfo);
                rsp.setQueryParam(rqp);
                reportView.showForm(rsp);
            }
            if (StringUtils.equals(VIEW_BUSINESS_IDS,evt.getItemKey())){
                if(rows.size() > 1){
                    reportView.showTipNotification(BosRes.get("bos-cbs-plugin", "DTXTxCompensateListPlugin_1", "只能选择一个事务查看。", new Object[0]));
                    return;
                }
                int rowIndex = rows.get(0);
                DynamicObject dynamicObject = ((ReportView) reportView).getReportList().getReportModel().getRowData(rowIndex);
                String xid = (String)dynamicObject.get("xid");
                ReportShowParameter rsp = new ReportShowParameter();
                // Opens the business-id report with only the xid preset in its filter.
                rsp.setFormId(FORM_ID_DTX_QUERY_BUSINESS);
                rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                ReportQueryParam rqp = new ReportQueryParam();
                FilterInfo filterInfo = new FilterInfo();
                filterInfo.addFilterItem("search_xid", xid);
                rqp.setFilter(filterInfo);
                rsp.setQueryParam(rqp);
                reportView.showForm(rsp);
            }
            if (StringUtils.equals(VIEW_BRANCH_PARAMS,evt.getItemKey())){
                if(rows.size() > 1){
                    reportView.showTipNotification(BosRes.get("bos-cbs-plugin", "DTXTxCompensateListPlugin_1", "只能选择一个事务查看。", new Object[0]));
                    return;
                }
                int rowIndex = rows.get(0);
                DynamicObject dynamicObject = ((ReportView) reportView).getReportList().getReportModel().getRowData(rowIndex);
                String xid = (String)dynamicObject.get("xid");
                // The branch-parameter page is a plain form rather than a report, so the xid goes
                // in as a custom parameter instead of a filter item.
                FormShowParameter formShowParameter =new FormShowParameter();
                formShowParameter.setFormId(FORM_ID_DTX_BRANCH_PARAMS);
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCustomParam("xid",xid);
                this.getView().showForm(formShowParameter);
            }
            if (StringUtils.equals(MANUAL_COMPENSATE,evt.getItemKey())) {
                if(rows.size() > 1){
                    reportView.showTipNotification(BosRes.get("bos-cbs-plugin", "DTXTxCompensateListPlugin_1", "只能选择一个事务补偿。", new Object[0]));
                    return;
                }
                int rowIndex = rows.get(0);
                DynamicObject dynamicObject = ((ReportView) reportView).getReportList().getReportModel().getRowData(rowIndex);
                String xid = (String)dynamicObject.get("xid");
                String txSceneId = (String)dynamicObject.get(KEY_SCENE_ID);
                // The compensation list opens as a modal. Its close callback id `btnok` sends the
                // result to `closedCallBack`.
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("dtx_mcp_list");
                parameter.setCustomParam("xid",xid);
                parameter.setCustomParam(KEY_SCENE_ID,txSceneId);
                parameter.setCloseCallBack(new CloseCallBack(this,"btnok"));
                reportView.showForm(parameter);
            }
            if (StringUtil.equals(UNLOCK,evt.getItemKey())){
                if(rows.size() > 1){
                    reportView.showTipNotification(BosRes.get("bos-cbs-plugin", "TXFormPlugin_1", "只能选择一个事务解锁业务单据。"));
                    return;
                }
                // Unlocking only asks here. The work happens in `confirmCallBack` when the answer
                // arrives under the `UNLOCK` callback id.
                String confirmTip =BosRes.get("bos-cbs-plugin","TXFormPlugin_2","将未完成的事务进行解锁单据操作，是否确认？");
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(UNLOCK);
                reportView.showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);

            }

        }

    }

    /**
     * Chooses the `Compensate` implementation used by every action in this plugin.
     */
    private static Compensate getCompensateImpl() {
        return new DtxCompensate();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Reads the selection again when the dialog closes and uses the first selected row,
        // matching the single-row check in `itemClick`.
        IReportView reportView = (IReportView) this.getView();
        IClientViewProxy clientViewProxy = (IClientViewProxy) reportView.getService(IClientViewProxy.class);
        Map<String, Object> listStateMap = (Map<String, Object>) clientViewProxy.getViewState("reportlistap");
        List<Integer> rows = (List<Integer>) listStateMap.get("selRows");
        int rowIndex = rows.get(0);

        // Acts only on a Yes answer to the unlock confirmation. A No answer, or any other callback
        // id, changes nothing.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes && messageBoxClosedEvent.getCallBackId().equals(UNLOCK)) {
            DynamicObject dynamicObject = ((ReportView) reportView).getReportList().getReportModel().getRowData(rowIndex);
            String xid = (String) dynamicObject.get("xid");
            // `desc` starts empty so the `finally` block always has a value to log.
            String desc = "";
            try {
                compensate.unlockBusinessOrder(xid);
                desc = BosRes.get("bos-cbs-plugin", "TXFormPlugin_8", "解锁事务[%s]相关的业务单据成功。", xid);
                reportView.showSuccessNotification(desc);
            } catch (KDException e) {
                // A `KDException` that wraps a `KdtxException` shows the inner message. Any other
                // cause shows the outer exception's own message.
                String message = e.getMessage();
                if (e.getCause() instanceof KdtxException) {
                    message = e.getCause().getMessage();
                }
                desc = BosRes.get("bos-cbs-plugin", "TXFormPlugin_9", " 无法解锁事务[%1$s]相关的业务单据,[%2$s]。", xid, message);
                reportView.showMessage(desc);
            } catch (KdtxException e) {
                desc = BosRes.get("bos-cbs-plugin", "TXFormPlugin_9", " 无法解锁事务[%1$s]相关的业务单据,[%2$s]。", xid, e.getMessage());
                reportView.showMessage(desc);
            } catch (Exception e) {
                // Failures that are neither `KDException` nor `KdtxException` show the full stack
                // trace text in the message.
                desc = BosRes.get("bos-cbs-plugin", "TXFormPlugin_10", " 解锁事务[%1$s]相关的业务单据失败。/n [%2$s]", xid, ExceptionUtils.getExceptionStackTraceMessage(e));
                reportView.showMessage(desc);
            } finally {
                // The log is written whether or not the unlock succeeded, and it records the
                // message that was shown.
                AppLogInfo appLogInfo = OperationLogUtil.buildLogInfo(desc, 0L, BosRes.get("bos-cbs-plugin", "DTXTxCompensateListPlugin_19", "解锁业务单据", new Object[0]), this.getView());
                OperationLogUtil.writeLog(Collections.singletonList(appLogInfo));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only closes of the manual-compensation modal registered in `itemClick` are handled here.
        if (e.getActionId().equals("btnok")) {
            if (e.getReturnData() != null){
                int resultType = (Integer) e.getReturnData();
                // The list is refreshed only when the modal returns 1. A null return or any other
                // value leaves it unchanged.
                if (resultType == 1) {
                    IReportView reportView = (IReportView) this.getView();
                    reportView.refresh();
                }
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Opens the same log report as `view_log`, but for the clicked row rather than the
        // selection, so no selection count is checked.
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        IReportView reportView = (IReportView) this.getView();
        DynamicObject dynamicObject = ((ReportView) reportView).getReportList().getReportModel().getRowData(rowIndex);
        String xid = (String) dynamicObject.get("xid");
        String txSceneId = (String) dynamicObject.get(KEY_SCENE_ID);
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId(FORM_ID_DTX_LOG_REPORT);
        rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam rqp = new ReportQueryParam();
        FilterInfo filterInfo = new FilterInfo();
        filterInfo.addFilterItem("search_xid", xid);
        filterInfo.addFilterItem("search_tx_sceneid", txSceneId);
        rqp.setFilter(filterInfo);
        rsp.setQueryParam(rqp);
        reportView.showForm(rsp);
    }
}
