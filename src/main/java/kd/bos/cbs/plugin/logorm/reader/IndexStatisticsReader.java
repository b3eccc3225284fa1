/*
 * Lists the individual Elasticsearch indices matching one pattern for paged display. The first
 * call to read or count runs a single cat-indices request and caches one row of name, document
 * count and formatted size per index. Later calls reuse that cache, so the listing is a snapshot
 * for the reader's life. read pages the cached rows through an Algo data set and copies each into
 * a logorm_monitor_index dynamic object.
 */
package kd.bos.cbs.plugin.logorm.reader;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cbs.plugin.logorm.ElasticMonitorQueryBuilder;
import kd.bos.cbs.plugin.logorm.utils.FormatUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logorm.client.es.monitor.CatIndicesAction;
import kd.bos.logorm.client.es.monitor.IndexInfoResponse;

public class IndexStatisticsReader {

    private final ElasticMonitorQueryBuilder queryBuilder;
    private final String indexName;

    /**
     * Number of indices in the cached response, set in the same init pass that fills rows.
     */
    private int count;
    /**
     * Null until the first successful init; doubles as the loaded flag.
     */
    private List<Object[]> rows;

    public IndexStatisticsReader(ElasticMonitorQueryBuilder queryBuilder,
                                 String indexName) {
        this.queryBuilder = queryBuilder;
        this.indexName = indexName;
    }

    public DynamicObjectCollection read(int start, int limit) {
        init();
        // Paging is applied to the full cached list on each call, so every page comes from the
        // same snapshot.
        DataSet dataSet = Algo.create("ElasticIndexStatisticsReader").createDataSet(rows, createRowMeta())
                .limit(start, limit);

        DynamicObjectType dynamicObjectType = this.queryBuilder.getContext().getDataEntityMetaProvider().getDynamicObjectType("logorm_monitor_index");
        DynamicObjectCollection result = new DynamicObjectCollection(dynamicObjectType, null);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            DynamicObject object = new DynamicObject(dynamicObjectType);
            object.set("index_name", row.getString("index_name"));
            // Read as an integer to match the IntegerType column declared in createRowMeta.
            object.set("row_count", row.getInteger("row_count"));
            object.set("data_size", row.getString("data_size"));

            result.add(object);
        }

        return result;
    }

    public int count() {
        init();
        return count;
    }

    private void init() {
        // rows is assigned only after the loop finishes, so if the request or parsing throws it
        // stays null and the next call retries.
        if (this.rows == null) {
            // A fresh disposable data source is created for this one request, using the tenant and
            // account held by the query builder's context.
            CatIndicesAction action = new CatIndicesAction(indexName, queryBuilder.getContext(),
                    this.queryBuilder.getDataSource().createDisposableDataSource(),
                    this.queryBuilder.getRc().getTenantId(),
                    this.queryBuilder.getRc().getAccountId());
            IndexInfoResponse response = (IndexInfoResponse) action.execute();
            this.count = response.getIndices().size();
            List<Object[]> tmpRows = new ArrayList<>(count);
            for (IndexInfoResponse.Index index : response.getIndices()) {
                Object[] row = new Object[3];
                row[0] = index.getIndexName();
                row[1] = index.getDocsCount();
                // Store size is parsed as a long before formatting, as the summary reader does, so
                // an index past 2 GB keeps its size; unparseable text goes through safeParseLong.
                row[2] = FormatUtils.formatByteSize(FormatUtils.safeParseLong(index.getStoreSize()));
                tmpRows.add(row);
            }

            this.rows = tmpRows;
        }
    }

    private RowMeta createRowMeta() {
        return new RowMeta(new Field[]{
                new Field("index_name", DataType.StringType),
                new Field("row_count", DataType.IntegerType),
                new Field("data_size", DataType.StringType)
        });
    }
}
