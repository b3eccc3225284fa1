/*
 * Form plugin for the monitor report. After binding it shows a tip when Elastic storage is off for
 * the current tenant and account. When columns are created it retitles the name column to match
 * the dimension chosen in the filter item the group plugin also reads. A hyperlink click on a
 * report row opens the index list in a modal window. The click passes the row's entity_name and
 * datasource_route as the entityName and route parameters that ElasticIndexListPlugin reads.
 */
package kd.bos.cbs.plugin.logorm.plugin;

import java.util.EventObject;

import kd.bos.cbs.plugin.logorm.DataSourceRoute;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logorm.datasource.dc.MCApi;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class MonitorReportFormPlugin extends AbstractReportFormPlugin implements TreeNodeClickListener {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        RequestContext rc = RequestContext.get();
        // Only a notification; the report still renders, and the data plugins return empty sets in
        // this case.
        if (!MCApi.create().enableElastic(rc.getTenantId(), rc.getAccountId())) {
            getView().showTipNotification(ResManager.loadKDString("未启用Elastic日志存储，暂无统计信息。", "ElasticNotEnable", "bos-cbs-plugin"));
        }
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);

        String value = (String) event.getQueryParam().getFilter().getFilterItem("customenumfiltercolumnap").getValue();

        for (AbstractReportColumn column : event.getColumns()) {
            if (column instanceof ReportColumn) {
                // Only the name column is retitled: it shows Database for the business dimension
                // and ES database for the physical one.
                if ("name".equalsIgnoreCase(((ReportColumn) column).getFieldKey())) {
                    String title = ResManager.loadKDString("数据库", "LogDatabaseTitle", "bos-cbs-plugin");
                    if (DataSourceRoute.QueryDimension.physical.name().equalsIgnoreCase(value)) {
                        title = ResManager.loadKDString("ES库", "EsTitle", "bos-cbs-plugin");
                    }
                    column.setCaption(new LocaleString(title));
                    // Stops after the first matching column, so any later column with the same key
                    // keeps its caption.
                    break;
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        ReportList reportList = getControl("reportlistap");
        // Each hyperlink click builds a new show parameter from the clicked summary row, so the
        // popup always reflects that row's entity and data source.
        reportList.addHyperClickListener(event -> {
            DynamicObject object = event.getRowData();
            ListShowParameter formShowParameter = new ListShowParameter();
            // The generic list form hosts the logorm_monitor_index bill, whose list plugin builds
            // the provider from the two custom parameters set below.
            formShowParameter.setFormId("bos_list");
            formShowParameter.setBillFormId("logorm_monitor_index");
            formShowParameter.setShowTitle(true);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("entityName", object.getString("entity_name"));
            formShowParameter.setCustomParam("route", object.getString("datasource_route"));
            StyleCss style = new StyleCss();
            // Fixed 600 by 400 modal size for the index list popup.
            style.setHeight("400");
            style.setWidth("600");
            formShowParameter.getOpenStyle().setInlineStyleCss(style);
            getView().showForm(formShowParameter);
        });
    }
}
