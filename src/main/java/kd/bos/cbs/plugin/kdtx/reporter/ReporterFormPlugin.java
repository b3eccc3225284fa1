/*
 * Drives the transaction report's filter form: it fills the scene dropdown, limits the selectable
 * date range by report type, builds result columns for the chosen view and transaction type, and
 * fills the summary cards after each query. Realtime reports cover the configured expiry window up
 * to now. History reports run from the earliest archive date to yesterday and accept only the
 * all-types value -1 for tx_type. Clicking a hyperlinked count opens kdtx_detail_reporter in a new
 * tab with the current filters plus the clicked column as a status filter. The card totals come
 * from a thread-local result filled by ReporterListDataPlugin during the query.
 */
package kd.bos.cbs.plugin.kdtx.reporter;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.cbs.plugin.kdtx.DtxCompensate;
import kd.bos.cbs.plugin.kdtx.reporter.entity.ReporterResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.kdtx.sdk.compensate.Compensate;
import kd.bos.kdtx.sdk.entity.BaseTxSceneInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 事务报表查询表单
 **/
public class ReporterFormPlugin extends AbstractReportFormPlugin {

    private static final Log logger = LogFactory.getLog(ReporterFormPlugin.class);

    /**
     * One instance is shared by all forms of this type and is used only to load the scene list for
     * the dropdown.
     */
    private static final Compensate compensate = new DtxCompensate();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(hyperLinkClickEvent -> {
            IReportView reportView = this.getView();
            Container reportFilter = this.getControl("reportcommfilterpanelap");
            // Filter values are read from the filter panel at click time, so the detail report
            // uses the filters as currently shown, not as they were when the query ran.
            String reporterType = (String) reportFilter.getModel().getValue("reporter_type");
            String txSceneId = (String) reportFilter.getModel().getValue("tx_scene");
            String txType = (String) reportFilter.getModel().getValue("tx_type");
            Date startDate = (Date) reportFilter.getModel().getValue("daterange_startdate");
            Date endDate = (Date) reportFilter.getModel().getValue("daterange_enddate");
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            //传递场景id，否则场景id为空
            DynamicObject dynamicObject = ((ReportView) reportView).getReportList().getReportModel().getRowData(rowIndex);
            // When no scene is chosen in the filter, the scene comes from the clicked row's
            // scene_id field, which is the hidden column beforeQuery adds in the scene view. Any
            // exception from that lookup is logged and txSceneId stays null.
            if (txSceneId == null) {
                try {
                    txSceneId = (String) dynamicObject.get("scene_id");
                } catch (Exception exception) {
                    logger.error("getting sceneId is failed by hyper click. " + "ERROR INFO: ", exception);
                }
            }
            ReportShowParameter reportShowParameter = new ReportShowParameter();
            reportShowParameter.setFormId("kdtx_detail_reporter");
            reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            reportShowParameter.getCustomParams().put("entityNumber", "kdtx_reporter");
            ReportQueryParam reportQueryParam = new ReportQueryParam();
            FilterInfo filterInfo = new FilterInfo();
            // The detail form gets the same five filters plus tx_status_type, which is the clicked
            // column's field key. For example, clicking an automatic-repair count sends
            // auto_repair.
            filterInfo.addFilterItem("reporter_type", reporterType);
            filterInfo.addFilterItem("tx_type", txType);
            filterInfo.addFilterItem("tx_scene", txSceneId);
            filterInfo.addFilterItem("daterange_startdate", startDate);
            filterInfo.addFilterItem("daterange_enddate", endDate);
            //设置状态类型过滤
            filterInfo.addFilterItem("tx_status_type", hyperLinkClickEvent.getFieldName());
            reportQueryParam.setFilter(filterInfo);
            reportShowParameter.setQueryParam(reportQueryParam);
            reportView.showForm(reportShowParameter);
        });

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        ComboEdit txComboEdit = this.getControl("tx_scene");
        // Each scene becomes a dropdown item with the scene name as caption and the scene id as
        // value; that id is what the hyperlink handler forwards as tx_scene.
        List<BaseTxSceneInfo> txSceneInfoList = compensate.queryTxSceneInfo();
        List<ComboItem> items = new ArrayList<>(txSceneInfoList.size());
        for (BaseTxSceneInfo txSceneInfo : txSceneInfoList) {
            ComboItem comboItem = new ComboItem(new LocaleString(txSceneInfo.getName()), txSceneInfo.getId());
            items.add(comboItem);
        }
        txComboEdit.setComboItems(items);

        DateRangeEdit dateRangeEdit = this.getControl("daterange");
        // A new form starts in realtime mode, so selection runs from today minus the expiry window
        // up to now. With the default 15 days, the earliest pickable day is 15 days before today.
        LocalDate localStartDate = DateRangeUtil.getStartRealTimeDate();
        dateRangeEdit.setMinDate(java.sql.Date.valueOf(localStartDate));
        dateRangeEdit.setMaxDate(new java.util.Date());

        String startDateString = localStartDate.format(DateRangeUtil.dateTimeFormatter);
        String endDateDateString = LocalDate.now().format(DateRangeUtil.dateTimeFormatter);

        Tips tips = new Tips();
        tips.setType("text");

        // The tip gives the same bounds in yyyy-MM-dd form, so the text matches the limits that
        // are enforced.
        String content = String.format(
                ResManager.loadKDString("实时报表可查询日期范围:%1$s-%2$s。", "ReporterFormPlugin_11", "bos-cbs-plugin", new Object[0])
                , startDateString, endDateDateString);
        tips.setContent(new LocaleString(content));

        dateRangeEdit.addTips(tips);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String changedKey = e.getProperty().getName();
        // Only a change of report type resets the date limits and the tip; other property changes
        // are ignored.
        if ("reporter_type".equals(changedKey)) {
            String repoterType = (String) this.getModel().getValue("reporter_type");
            DateRangeEdit dateRangeEdit = this.getControl("daterange");
            Tips tips = new Tips();
            tips.setType("text");
            if ("history".equals(repoterType)) {
                // History limits run from the earliest archive date, queried again on each switch,
                // to yesterday. tx_type is then forced to -1 because verifyQuery rejects any other
                // value for history.
                LocalDate localStartDate = DateRangeUtil.getStartArchiveDate();
                dateRangeEdit.setMinDate(java.sql.Date.valueOf(localStartDate));
                dateRangeEdit.setMaxDate(java.sql.Date.valueOf(LocalDate.now().minusDays(1)));

                //历史报表不支持事务类型过滤，只显示全部类型
                this.getModel().setValue("tx_type", "-1");

                String startDateString = localStartDate.format(DateRangeUtil.dateTimeFormatter);
                String endDateDateString = LocalDate.now().minusDays(1).format(DateRangeUtil.dateTimeFormatter);
                String content = String.format(
                        ResManager.loadKDString("历史报表可查询日期范围:%1$s-%2$s。", "ReporterFormPlugin_10", "bos-cbs-plugin", new Object[0])
                        , startDateString, endDateDateString);
                tips.setContent(new LocaleString(content));
            } else {
                // Any value other than history gets the same realtime limits and tip as a new
                // form.
                LocalDate localStartDate = DateRangeUtil.getStartRealTimeDate();
                dateRangeEdit.setMinDate(java.sql.Date.valueOf(localStartDate));
                dateRangeEdit.setMaxDate(new java.util.Date());

                String startDateString = localStartDate.format(DateRangeUtil.dateTimeFormatter);
                String endDateDateString = LocalDate.now().format(DateRangeUtil.dateTimeFormatter);

                String content = String.format(
                        ResManager.loadKDString("实时报表可查询日期范围:%1$s-%2$s。", "ReporterFormPlugin_11", "bos-cbs-plugin", new Object[0])
                        , startDateString, endDateDateString);
                tips.setContent(new LocaleString(content));
            }
            dateRangeEdit.addTips(tips);
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        String reporterType = queryParam.getFilter().getString("reporter_type");
        String txType = queryParam.getFilter().getString("tx_type");
        // Returning false stops the query and shows the notice. For example, history with tx_type
        // 0 is rejected, while realtime accepts any chosen type.
        if (reporterType.equals("history") && !txType.equals("-1")) {
            this.getView().showTipNotification(ResManager.loadKDString("历史报表查询暂不支持事务类型过滤，请选择全部事务类型。", "ReporterFormPlugin_0", "bos-cbs-plugin", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // Columns are appended to the report list's own column collection before the base query
        // runs, so the result grid takes its layout from these calls.
        List<AbstractReportColumn> reportColumnList = this.<ReportList>getControl("reportlistap").getColumns();
        String viewType = queryParam.getFilter().getString("reporter_view");
        String txType = queryParam.getFilter().getString("tx_type");
        String reporterType = queryParam.getFilter().getString("reporter_type");
        // In the scene view, scene_id is added hidden for the hyperlink handler to read and
        // scene_name is shown; both come before the count columns.
        if ("sceneview".equals(viewType)) {
            reportColumnList.add(createReportColumn("scene_id", ResManager.loadKDString("场景ID", "ReporterFormPlugin_1", "bos-cbs-plugin", new Object[0]), false, true));
            reportColumnList.add(createReportColumn("scene_name", ResManager.loadKDString("事务场景", "ReporterFormPlugin_2", "bos-cbs-plugin", new Object[0]), false, false));
        }
        // tx_type 1 and 2 share one layout, 0 adds a rollback count, and -1 gets a flat all-types
        // layout; any other value adds no count columns.
        if ("1".equals(txType) || "2".equals(txType)) {
            setEcOrMqColumns(reportColumnList);
        }
        if ("0".equals(txType)) {
            setTCCColumns(reportColumnList);
        }
        if ("-1".equals(txType)) {
            setAllColumns(reportColumnList, reporterType);
        }
        // PAGE_ID is added after the base call and carries this view's entity id into the filter
        // passed on with the query.
        super.beforeQuery(queryParam);
        // 设置查询参数
        queryParam.getFilter().addFilterItem("PAGE_ID", this.getView().getEntityId());
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {

        super.afterQuery(queryParam);

        // The list data plugin leaves its summary in a thread-local that is read here on the same
        // thread; when nothing was stored, the cards show zeros.
        ReporterResult reporterResult = ReporterListDataPlugin.threadLocal.get();
        String reporterView = queryParam.getFilter().getString("reporter_view");
        // The summary cards are hidden in the scene view and shown for any other view.
        this.getView().setVisible(!"sceneview".equals(reporterView), "cardpanelap");
        if (reporterResult != null) {
            setCardValue(
                    Integer.toString(reporterResult.getTotal()),
                    Integer.toString(reporterResult.getSuccess()),
                    Integer.toString(reporterResult.getAutoRepair()),
                    Integer.toString(reporterResult.getManualRepair())
            );
        } else {
            setCardValue("0", "0", "0", "0");
        }

    }

    /**
     * Writes the four summary counts into their card labels in the order total, success, automatic
     * repair, manual repair.
     */
    private void setCardValue(String total, String success, String autoRepair, String manualRepair) {
        ((Label) this.getControl("total_tag")).setText(total);
        ((Label) this.getControl("success_tag")).setText(success);
        ((Label) this.getControl("auto_repair_tag")).setText(autoRepair);
        ((Label) this.getControl("manual_repair_tag")).setText(manualRepair);
    }

    /**
     * Builds total and success columns, then an exception group whose three repair children are
     * hyperlinks, so each repair count opens the detail report filtered by that status.
     */
    private void setEcOrMqColumns(List<AbstractReportColumn> reportColumnList) {
        reportColumnList.add(createReportColumn("total", ResManager.loadKDString("总事务数", "ReporterFormPlugin_3", "bos-cbs-plugin", new Object[0]), false, false));
        reportColumnList.add(createReportColumn("success", ResManager.loadKDString("成功数", "ReporterFormPlugin_4", "bos-cbs-plugin", new Object[0]), false, false));
        ReportColumnGroup reportColumnGroup = new ReportColumnGroup();
        reportColumnGroup.setFieldKey("exception");
        reportColumnGroup.setCaption(new LocaleString(ResManager.loadKDString("异常数", "ReporterFormPlugin_6", "bos-cbs-plugin", new Object[0])));
        reportColumnGroup.getChildren().add(createReportColumn("auto_repair", ResManager.loadKDString("自动修复数", "ReporterFormPlugin_7", "bos-cbs-plugin", new Object[0]), true, false));
        reportColumnGroup.getChildren().add(createReportColumn("manual_repair", ResManager.loadKDString("手动修复数", "ReporterFormPlugin_8", "bos-cbs-plugin", new Object[0]), true, false));
        reportColumnGroup.getChildren().add(createReportColumn("not_repair", ResManager.loadKDString("未修复数", "ReporterFormPlugin_9", "bos-cbs-plugin", new Object[0]), true, false));
        reportColumnList.add(reportColumnGroup);
    }

    /**
     * Same layout as setEcOrMqColumns, with a hyperlinked rollback child placed first in the
     * exception group.
     */
    private void setTCCColumns(List<AbstractReportColumn> reportColumnList) {
        reportColumnList.add(createReportColumn("total", ResManager.loadKDString("总事务数", "ReporterFormPlugin_3", "bos-cbs-plugin", new Object[0]), false, false));
        reportColumnList.add(createReportColumn("success", ResManager.loadKDString("成功数", "ReporterFormPlugin_4", "bos-cbs-plugin", new Object[0]), false, false));
        ReportColumnGroup reportColumnGroup = new ReportColumnGroup();
        reportColumnGroup.setFieldKey("exception");
        reportColumnGroup.setCaption(new LocaleString(ResManager.loadKDString("异常数", "ReporterFormPlugin_6", "bos-cbs-plugin", new Object[0])));
        reportColumnGroup.getChildren().add(createReportColumn("rollback", ResManager.loadKDString("回滚数", "ReporterFormPlugin_5", "bos-cbs-plugin", new Object[0]), true, false));
        reportColumnGroup.getChildren().add(createReportColumn("auto_repair", ResManager.loadKDString("自动修复数", "ReporterFormPlugin_7", "bos-cbs-plugin", new Object[0]), true, false));
        reportColumnGroup.getChildren().add(createReportColumn("manual_repair", ResManager.loadKDString("手动修复数", "ReporterFormPlugin_8", "bos-cbs-plugin", new Object[0]), true, false));
        reportColumnGroup.getChildren().add(createReportColumn("not_repair", ResManager.loadKDString("未修复数", "ReporterFormPlugin_9", "bos-cbs-plugin", new Object[0]), true, false));
        reportColumnList.add(reportColumnGroup);
    }

    private void setAllColumns(List<AbstractReportColumn> reportColumnList, String reporterType) {
        // Only the realtime report makes exception, rollback, auto_repair and manual_repair
        // clickable; not_repair is a hyperlink for either report type.
        boolean isHyperlink = reporterType.equals("realtime");
        reportColumnList.add(createReportColumn("total", ResManager.loadKDString("总事务数", "ReporterFormPlugin_3", "bos-cbs-plugin", new Object[0]), false, false));
        reportColumnList.add(createReportColumn("success", ResManager.loadKDString("成功数", "ReporterFormPlugin_4", "bos-cbs-plugin", new Object[0]), false, false));
        reportColumnList.add(createReportColumn("exception", ResManager.loadKDString("异常数", "ReporterFormPlugin_6", "bos-cbs-plugin", new Object[0]), isHyperlink, false));
        reportColumnList.add(createReportColumn("rollback", ResManager.loadKDString("回滚数", "ReporterFormPlugin_5", "bos-cbs-plugin", new Object[0]), isHyperlink, false));
        reportColumnList.add(createReportColumn("auto_repair", ResManager.loadKDString("自动修复数", "ReporterFormPlugin_7", "bos-cbs-plugin", new Object[0]), isHyperlink, false));
        reportColumnList.add(createReportColumn("manual_repair", ResManager.loadKDString("手动修复数", "ReporterFormPlugin_8", "bos-cbs-plugin", new Object[0]), isHyperlink, false));
        reportColumnList.add(createReportColumn("not_repair", ResManager.loadKDString("未修复数", "ReporterFormPlugin_9", "bos-cbs-plugin", new Object[0]), true, false));
    }

    /**
     * Every column built here is a text column. isHide is set only for scene_id, which the
     * hyperlink handler still reads from the row data.
     */
    private ReportColumn createReportColumn(String fieldKey, String caption, boolean isHyperlink, boolean isHide) {
        ReportColumn reportColumn = new ReportColumn();
        reportColumn.setFieldKey(fieldKey);
        reportColumn.setCaption(new LocaleString(caption));
        reportColumn.setFieldType("text");
        reportColumn.setHyperlink(isHyperlink);
        reportColumn.setHide(isHide);
        return reportColumn;
    }

}
