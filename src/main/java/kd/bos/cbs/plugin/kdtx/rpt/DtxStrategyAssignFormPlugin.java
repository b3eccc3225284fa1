/*
 * Report form plugin that lets a user act on a single strategy row of the assignment report. The
 * toolbar item assign_scence reads the selected rows from client view state. When exactly one row
 * is chosen, it opens the scene form as a modal carrying that row's strategy code and target
 * string. Clicking a strategy code looks up its id by code and opens the strategy record read-only
 * at 800 by 600.
 */
package kd.bos.cbs.plugin.kdtx.rpt;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.bundle.BosRes;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 重试策略分配报表界面插件
 *
 */
public class DtxStrategyAssignFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these registrations neither itemClick nor hyperLinkClick would be called for the
        // toolbar or the report list.
        this.addItemClickListeners("toolbarap");
        //为编码添加事件，使其成为一个超链接
        ReportList entryGrid = (ReportList) this.getView().getControl("reportlistap");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        IReportView reportView = this.getView();
        IClientViewProxy clientViewProxy = (IClientViewProxy) reportView.getService(IClientViewProxy.class);
        // Selected row indexes come from the client-side state of the report list, under the key
        // selRows.
        Map<String, Object> listStateMap = (Map<String, Object>) clientViewProxy.getViewState("reportlistap");
        List<Integer> rows = (List<Integer>) listStateMap.get("selRows");
        String assignScence = "assign_scence";
        if (StringUtils.equals(assignScence, evt.getItemKey())) {
            // Exactly one row is required; zero or several rows show a tip and stop.
            if (rows == null || rows.isEmpty()) {
                reportView.showTipNotification(BosRes.get("bos-cbs-plugin", "DTXTxCompensateListPlugin_8","请选择需要操作的策略。"));
                return;
            }
            if (rows.size() > 1) {
                reportView.showTipNotification(BosRes.get("bos-cbs-plugin", "DTXTxCompensateListPlugin_9","只能选择一种策略操作。"));
                return;
            }
            int rowIndex = rows.get(0);
            //以动态实体对象的方式获取所选行的数据，从而获取策略编码以及对应分配的应用场景编码。
            DynamicObject dynamicObject = ((ReportView) reportView).getReportList().getReportModel().getRowData(rowIndex);
            String code = (String) dynamicObject.get("strategy_code");
            // The target string is either the semicolon-joined scene codes built by the data
            // plugin or its unassigned label.
            String targets = (String) dynamicObject.get("assign_target");
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("dtx_strategy_scence");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.getCustomParams().put("strategy_code", code);
            fsp.getCustomParams().put("assign_target", targets);
            // Registers this plugin for the close callback under the action id btnok.
            fsp.setCloseCallBack(new CloseCallBack(this, "btnok"));
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        //点击策略编码后，以只读方式打开策略表单。
        if (StringUtils.equals("strategy_code", hyperLinkClickEvent.getFieldName())) {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            IReportView reportView = this.getView();
            DynamicObject dynamicObject = ((ReportView) reportView).getReportList().getReportModel().getRowData(rowIndex);
            String strategyCode = (String) dynamicObject.get("strategy_code");
            // An unknown code yields 0 from the lookup, and that value is still passed as the
            // primary key.
            long pkId = getCompensateStrategyPrimaryKey(strategyCode);
            BillShowParameter rsp = new BillShowParameter();
            rsp.setFormId("dtx_compensate_strategy");
            rsp.setPkId(pkId);
            rsp.getOpenStyle().setShowType(ShowType.Modal);
            rsp.setStatus(OperationStatus.VIEW);
            // 如果获取不到表单配置，则从元数据缓存中加载
            if (rsp.getFormConfig() == null) {
                rsp.setFormConfig(FormMetadataCache.getFormConfig("dtx_compensate_strategy"));
            }
            rsp.getFormConfig().setHeight(new LocaleString("600"));
            rsp.getFormConfig().setWidth(new LocaleString("800"));
            // The code is also passed to the opened form as the custom parameter number.
            rsp.setCustomParam("number", strategyCode);
            reportView.showForm(rsp);
        }
    }


    /**
     * Returns the fid of the first row matching the code, or 0 when no row matches.
     */
    private long getCompensateStrategyPrimaryKey(String strategyCode) {
        String sql = "select fid from t_cbs_dtx_retry_strategy where fcode=?";
        return DB.query(DBRoute.basedata, sql, new Object[]{strategyCode}, rs -> {
            long fid = 0L;
            if (rs.next()) {
                fid = rs.getLong(1);
            }
            return fid;
        });
    }
}
