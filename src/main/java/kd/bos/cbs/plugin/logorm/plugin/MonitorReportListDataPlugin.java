/*
 * Builds the summary rows for the group row selected in the report. The row's route string drives
 * an ElasticMonitorQueryBuilder, whose flags choose schema-wide live and archive index patterns.
 * IndexSummaryStatisticsReader then totals those indices per log bill.
 */
package kd.bos.cbs.plugin.logorm.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.cbs.plugin.logorm.ElasticMonitorQueryBuilder;
import kd.bos.cbs.plugin.logorm.reader.IndexSummaryStatisticsReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;

public class MonitorReportListDataPlugin extends AbstractReportListDataPlugin {
    public DataSet query(ReportQueryParam reportQueryParam, Object parent) throws Throwable {

        // No selected group row means no route, so an empty set with the summary columns is
        // returned instead.
        if (parent == null) {
            return IndexSummaryStatisticsReader.empty();
        }

        DynamicObject param = (DynamicObject) parent;
        String route = param.getString("route");
        ElasticMonitorQueryBuilder queryBuilder = new ElasticMonitorQueryBuilder(route);

        List<String> indexName = new ArrayList<>(2);

        if (queryBuilder.isQueryIndex()) {
            // Schema-wide patterns fetch every index of the schema in one call; the reader then
            // splits them by table, e.g. schema s gives log-s-* and log-archive-s-*.
            indexName.add("log-" + queryBuilder.getEsConfigSchema() + "-*");
        }

        if (queryBuilder.isQueryArchiveIndex()) {
            indexName.add("log-archive-" + queryBuilder.getEsConfigSchema() + "-*");
        }

        IndexSummaryStatisticsReader reader = new IndexSummaryStatisticsReader(queryBuilder, String.join(",", indexName));
        return reader.read();
    }
}
