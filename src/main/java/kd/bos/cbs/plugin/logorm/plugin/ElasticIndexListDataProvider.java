/*
 * Adapts IndexStatisticsReader to the list framework: the index pattern fixed at construction is
 * read once by the reader, and both page requests and the total row count come from that one
 * cached listing.
 */
package kd.bos.cbs.plugin.logorm.plugin;

import kd.bos.cbs.plugin.logorm.ElasticMonitorQueryBuilder;
import kd.bos.cbs.plugin.logorm.reader.IndexStatisticsReader;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;

public class ElasticIndexListDataProvider extends ListDataProvider {
    private final IndexStatisticsReader reader;

    public ElasticIndexListDataProvider(ElasticMonitorQueryBuilder queryBuilder, String indexName) {
        this.reader = new IndexStatisticsReader(queryBuilder, indexName);
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        return reader.read(start, limit);
    }

    public int getRealCount() {
        return reader.count();
    }
}
