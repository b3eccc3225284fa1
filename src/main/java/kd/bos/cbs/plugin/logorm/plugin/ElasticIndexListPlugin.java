/*
 * Before the index list opens, builds its data provider from the form's custom parameters. The
 * entity name is resolved to its table name through the route's query builder. Then one or two
 * comma-joined Elasticsearch index patterns are formed, depending on whether the route queries
 * live indices, archive indices or both.
 */
package kd.bos.cbs.plugin.logorm.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cbs.plugin.logorm.ElasticMonitorQueryBuilder;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class ElasticIndexListPlugin extends AbstractListPlugin {
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // 获取参数
        String entityName = (String) this.getView().getFormShowParameter().getCustomParam("entityName");
        // 路由信息
        String route = (String) this.getView().getFormShowParameter().getCustomParam("route");
        ElasticMonitorQueryBuilder queryBuilder = new ElasticMonitorQueryBuilder(route);
        entityName = queryBuilder.getContext().getDataEntityMetaProvider().getEntityMetadata(entityName).getTableName();

        // Sized for the at most two patterns added below; for schema s and table t_x with both
        // flags set the joined result is log-s-t_x-*,log-archive-s-*-t_x-*.
        List<String> indexName = new ArrayList<>(2);

        if (queryBuilder.isQueryIndex()) {
            indexName.add("log-" + queryBuilder.getEsConfigSchema() + '-' + entityName + "-*");
        }

        if (queryBuilder.isQueryArchiveIndex()) {
            // Archive names carry an extra segment before the table, as the summary reads them.
            indexName.add("log-archive-" + queryBuilder.getEsConfigSchema() + "-*-" + entityName + "-*");
        }

        ElasticIndexListDataProvider provider = new ElasticIndexListDataProvider(queryBuilder, String.join(",", indexName));
        args.setListDataProvider(provider);
    }
}
