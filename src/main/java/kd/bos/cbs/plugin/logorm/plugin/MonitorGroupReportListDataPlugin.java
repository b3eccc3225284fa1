/*
 * Supplies the group list of the monitor report, where each row pairs a display name with a
 * serialized DataSourceRoute string. The filter item customenumfiltercolumnap picks the dimension.
 * The physical value lists the current Elasticsearch cluster plus each configured archive host.
 * Any other value lists the master database plus each ES archive database known to ArchiveManager.
 * When Elastic storage is disabled for the tenant and account, an empty data set with the same two
 * columns is returned.
 */
package kd.bos.cbs.plugin.logorm.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.archive.ArchiveManager;
import kd.bos.archive.entity.ArchiveDatabaseEntity;
import kd.bos.cbs.plugin.logorm.DataSourceRoute;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logorm.datasource.dc.MCApi;
import kd.bos.logorm.datasource.es.ESConfig;

/**
 * 报表分组插件
 */
public class MonitorGroupReportListDataPlugin extends AbstractReportListDataPlugin {
    /**
     * Runs the Elastic check before reading the filter, so a disabled tenant never reaches the
     * archive or config lookups.
     */
    public DataSet query(ReportQueryParam reportQueryParam, Object parent) throws Throwable {
        if (!MCApi.create().enableElastic(RequestContext.get().getTenantId(), RequestContext.get().getAccountId())) {
            return empty();
        }

        String value = (String) reportQueryParam.getFilter().getFilterItem("customenumfiltercolumnap").getValue();

        // The match ignores case, and a null or unknown filter value falls through to the business
        // grouping.
        if (DataSourceRoute.QueryDimension.physical.name().equalsIgnoreCase(value)) {
            return physicalGroup();
        } else {
            return businessGroup();
        }
    }

    private DataSet businessGroup() {
        List<Object[]> rows = new ArrayList<>(5);
        // The master entry always comes first; its route uses the fixed key @master and the
        // business dimension.
        rows.add(new Object[]{ResManager.loadKDString("主库", "MasterDatabase", "bos-cbs-plugin"),
                new DataSourceRoute(DataSourceRoute.QueryDimension.business, "@master").toString()});
        List<ArchiveDatabaseEntity> archives = ArchiveManager.get().loadESArchiveDatabaseList();
        // With no ES archive databases, only the master row is returned.
        if (!archives.isEmpty()) {
            for (ArchiveDatabaseEntity archive : archives) {
                String name = String.format(ResManager.loadKDString("归档：%s", "Archive", "bos-cbs-plugin"), archive.getName());
                rows.add(new Object[]{name,
                        new DataSourceRoute(DataSourceRoute.QueryDimension.business, archive.getDatabase()).toString()});
            }
        }

        return Algo.create(this.getClass().getName()).createDataSet(rows, createMeta());
    }

    /**
     * The route column holds the serialized route that MonitorReportListDataPlugin reads back from
     * the selected parent row as route.
     */
    private RowMeta createMeta() {
        return new RowMeta(new kd.bos.algo.Field[]{
                new kd.bos.algo.Field("name", DataType.StringType),
                new kd.bos.algo.Field("route", DataType.StringType)});
    }

    private DataSet physicalGroup() {
        List<Object[]> rows = new ArrayList<>(5);
        // The physical master row also uses @master but pairs it with the physical dimension, so
        // it serializes differently from the business one.
        rows.add(new Object[]{ResManager.loadKDString("当前库", "MasterCluster", "bos-cbs-plugin"),
                new DataSourceRoute(DataSourceRoute.QueryDimension.physical, "@master").toString()});

        RequestContext rc = RequestContext.get();
        ESConfig config = MCApi.create().get(rc.getTenantId(), rc.getAccountId());
        // Each archive host adds one row named after the host entry and routed by its key; with no
        // hosts only the current cluster row remains.
        if (!config.getArchiveHostInfo().isEmpty()) {
            Map<String, ESConfig.ArchiveESInfo> map = config.getArchiveHostInfo();
            for (ESConfig.ArchiveESInfo value : map.values()) {
                rows.add(new Object[]{
                        value.getName(),
                        new DataSourceRoute(DataSourceRoute.QueryDimension.physical, value.getKey()).toString()
                });
            }
        }

        return Algo.create(this.getClass().getName()).createDataSet(rows, createMeta());
    }

    /**
     * Keeps the name and route columns, so the report layout stays the same when there is nothing
     * to show.
     */
    private DataSet empty() {
        return Algo.create(this.getClass().getName()).createDataSet(new ArrayList<>(), createMeta());
    }
}
