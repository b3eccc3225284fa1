/*
 * Guards and drives a report form that lists distributed transactions. Before opening, it rejects
 * callers whose custom parameters name a different entry. After new data is created, it loads the
 * transaction scenes into the scene drop-down, and after each query it hides the filter panel. A
 * hyperlink on a result row opens a log report filtered to that row's xid. Scenes are fetched
 * through one static compensate instance that every form instance shares.
 */
package kd.bos.cbs.plugin.kdtx.reporter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.cbs.plugin.kdtx.DtxCompensate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.kdtx.sdk.compensate.Compensate;
import kd.bos.kdtx.sdk.entity.BaseTxSceneInfo;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 入口参数可通过<code>e.getFormShowParameter().
 * getCustomParams()
 * </code>获得，主动进入此界面时，没有传递该参数。
 */
public class TXDetailReporterFormPlugin extends AbstractReportFormPlugin
{
    /**
     * Shared by all instances of this plugin; only queryTxSceneInfo is called on it here.
     */
    private static final Compensate compensate = new DtxCompensate();

    /**
     * 打开报表界面前，判断报表入口。
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e)
    {
        Map<String, Object> customParams = e.getFormShowParameter().getCustomParams();
        // An empty map means the form was opened directly, which is allowed; a non-empty map must
        // carry entityNumber equal to "kdtx_reporter", and a missing or different value cancels
        // opening with a localized message.
        if (!customParams.isEmpty())
        {
            String entityNumber = (String) customParams.get("entityNumber");
            if (!"kdtx_reporter".equals(entityNumber))
            {
                e.setCancelMessage(
                    ResManager.loadKDString("请从分布式事务报表入口进入。", "TXDetailReporterFormPlugin_0", "bos-cbs-plugin"));
                e.setCancel(true);
            }
        }
    }

    /**
     * 为前台提供事务场景。
     */
    @Override
    public void afterCreateNewData(EventObject e)
    {
        ComboEdit txComboEdit = (ComboEdit) this.getControl("tx_scene");
        List<BaseTxSceneInfo> txSceneInfoList = compensate.queryTxSceneInfo();
        List<ComboItem> items = new ArrayList<>(txSceneInfoList.size());
        for (BaseTxSceneInfo txSceneInfo : txSceneInfoList)
        {
            // Each scene becomes one option that shows its name and stores its id, which the list
            // data plugin later reads back as the long "tx_scene" filter value.
            ComboItem comboItem = new ComboItem(new LocaleString(txSceneInfo.getName()), txSceneInfo.getId());
            items.add(comboItem);
        }
        txComboEdit.setComboItems(items);
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam)
    {
        super.afterQuery(queryParam);
        this.getView().setVisible(false, "reportfilterap");
    }

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        ReportList reportList = (ReportList) getControl("reportlistap");
        reportList.addHyperClickListener(hyperLinkClickEvent -> {
            IReportView reportView = getView();
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            // The clicked row index selects the row in the report model, and its "xid" column
            // identifies the transaction to drill into.
            DynamicObject dynamicObject = ((ReportView) reportView).getReportList().getReportModel().getRowData(rowIndex);
            String xid = (String) dynamicObject.get("xid");
            ReportShowParameter reportShowParameter = new ReportShowParameter();
            reportShowParameter.setFormId("dtx_log_report");
            reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ReportQueryParam reportQueryParam = new ReportQueryParam();
            FilterInfo filterInfo = new FilterInfo();
            // The xid goes in as "search_xid" so the log report opens in a new main tab already
            // filtered to this one transaction.
            filterInfo.addFilterItem("search_xid", xid);
            reportQueryParam.setFilter(filterInfo);
            reportShowParameter.setQueryParam(reportQueryParam);
            reportView.showForm(reportShowParameter);
        });
    }


}
