/*
 * Builds one summary row per log bill form. Bill numbers come from form metadata and each is
 * mapped to its table. The indices from one cat-indices call over the given pattern are assigned
 * to a bill by name prefix and totalled into a document count and a formatted size. Live indices
 * match log-schema-table; archive indices match log-archive-schema-, then skip one dash-delimited
 * segment and match the table after it. Rows are built once and cached, and each row carries the
 * route string so a row click can reopen the same source.
 */
package kd.bos.cbs.plugin.logorm.reader;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.cbs.plugin.logorm.ElasticMonitorQueryBuilder;
import kd.bos.cbs.plugin.logorm.utils.FormatUtils;
import kd.bos.cbs.plugin.logorm.utils.Pair;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.client.es.monitor.CatIndicesAction;
import kd.bos.logorm.client.es.monitor.IndexInfoResponse;

/**
 * index统计
 */
public class IndexSummaryStatisticsReader {

    private static final Log log = LogFactory.getLog(IndexSummaryStatisticsReader.class);

    private final ElasticMonitorQueryBuilder queryBuilder;
    private final String indexName;

    /**
     * Null until init completes; read reuses the cached rows after that.
     */
    private List<Object[]> rows;

    public IndexSummaryStatisticsReader(ElasticMonitorQueryBuilder queryBuilder,
                                        String indexName) {
        this.queryBuilder = queryBuilder;
        this.indexName = indexName;
    }

    private void init() {
        if (this.rows == null) {
            // Bills are loaded first, so a bill with no matching index still yields a row with
            // zero count and zero size.
            List<Pair<String, String>> billList = queryLogBillList();
            IndexInfoResponse indexInfo = queryIndexInfo();
            List<SummaryResult> summaryResults = summary(billList, indexInfo);
            List<Object[]> summaryRows = new ArrayList<>(summaryResults.size());
            // The same route string is stamped on every row; MonitorReportFormPlugin passes it on
            // as the route parameter when a row is clicked.
            String route = queryBuilder.getDataSourceRoute().toString();
            for (SummaryResult index : summaryResults) {
                summaryRows.add(new Object[]{
                        index.getEntityName(),
                        index.tableName,
                        index.getDocCount(),
                        index.getDataSize(),
                        route
                });
            }

            this.rows = summaryRows;
        }
    }

    /**
     * Static so empty can share the column layout; index_prefix carries the table name used for
     * matching, and row_count is a long.
     */
    private static RowMeta createRowMeta() {
        return new RowMeta(new Field[]{
                new Field("entity_name", DataType.StringType),
                new Field("index_prefix", DataType.StringType),
                new Field("row_count", DataType.LongType),
                new Field("data_size", DataType.StringType),
                new Field("datasource_route", DataType.StringType),
        });
    }

    /**
     * 汇总信息
     */
    private List<SummaryResult> summary(List<Pair<String, String>> billList, IndexInfoResponse indexInfo) {
        // Every index in the response is scanned once per bill, so the cost grows with bills times
        // indices.
        List<SummaryResult> result = new ArrayList<>(billList.size());
        for (Pair<String, String> pair : billList) {
            // Collects live and archive matches together, so the totals for a bill cover both
            // kinds.
            List<IndexInfoResponse.Index> indices = new ArrayList<>();
            // 查询索引
            if (queryBuilder.isQueryIndex()) {
                // query normal index
                String indexPrefix = "log-" + queryBuilder.getEsConfigSchema() + '-' + pair.getK2();
                for (IndexInfoResponse.Index index : indexInfo.getIndices()) {
                    if (index.getIndexName().startsWith(indexPrefix)) {
                        indices.add(index);
                    }
                }
            }

            // 查询归档索引
            if (queryBuilder.isQueryArchiveIndex()) {
                // query archive index
                String indexPrefix0 = "log-archive-" + queryBuilder.getEsConfigSchema() + '-';
                // Offset just past the fixed archive prefix, where the extra segment begins.
                int start = indexPrefix0.length();
                for (IndexInfoResponse.Index index : indexInfo.getIndices()) {
                    if (index.getIndexName().startsWith(indexPrefix0)) {
                        // For log-archive-s-a1-t_log-0 the prefix length is 14, the next dash is
                        // at 16, and the table part is t_log-0, which matches bill table t_log.
                        int subStart = index.getIndexName().indexOf('-', start);
                        // A name with no dash after the prefix has no table part and is skipped
                        // rather than failing the whole summary.
                        if (subStart < 0) {
                            // invalid index name
                            continue;
                        }

                        // The table part starts after that dash.
                        String tableName = index.getIndexName().substring(subStart + 1);
                        if (tableName.startsWith(pair.getK2())) {
                            indices.add(index);
                        }
                    }
                }
            }

            // Keeps entity number and table name together with the matched indices; the
            // constructor computes the totals immediately.
            result.add(new SummaryResult(pair.getK1(), pair.getK2(), indices));
        }
        return result;
    }

    public DataSet read() {
        init();
        return Algo.create(this.getClass().getName()).createDataSet(rows, createRowMeta());
    }

    /**
     * Builds an empty set with the summary columns, without a query builder or any cat-indices
     * call.
     */
    public static DataSet empty() {
        return Algo.create(IndexSummaryStatisticsReader.class.getName()).createDataSet(new ArrayList<>(), createRowMeta());
    }

    /**
     * Immutable per-bill result whose document count and data size are fixed at construction from
     * the given indices.
     */
    static class SummaryResult {
        private final String entityName;
        private final String tableName;
        private final List<IndexInfoResponse.Index> indices;
        private final long docCount;
        private final String dataSize;

        public SummaryResult(String entityName, String tableName, List<IndexInfoResponse.Index> indices) {
            this.entityName = entityName;
            this.tableName = tableName;
            this.indices = indices;

            // Sizes go through safeParseLong and are summed as longs; the total is formatted only
            // once, after the loop.
            int totalDocCount = 0;
            long totalDataSize = 0;
            for (IndexInfoResponse.Index index : indices) {
                long size = FormatUtils.safeParseLong(index.getStoreSize());
                totalDataSize += size;
                totalDocCount += index.getDocsCount();
            }

            this.docCount = totalDocCount;
            // An empty index list gives a total of zero, which is still formatted into the
            // dataSize string.
            this.dataSize = FormatUtils.formatByteSize(totalDataSize);
        }

        public String getEntityName() {
            return entityName;
        }

        public String getTableName() {
            return tableName;
        }

        public List<IndexInfoResponse.Index> getIndices() {
            return indices;
        }

        public long getDocCount() {
            return docCount;
        }

        public String getDataSize() {
            return dataSize;
        }
    }

    /**
     * 查询单据列表
     */
    private List<Pair<String, String>> queryLogBillList() {
        // Log bills are identified by the LogBillFormModel model type in the metadata database,
        // not by anything in Elasticsearch.
        String sql = "select fnumber from t_meta_formdesign where  fmodeltype = 'LogBillFormModel'";
        DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys.meta"), sql);
        List<Pair<String, String>> result = new ArrayList<>();
        while (ds.hasNext()) {
            String entityName = ds.next().getString(0);
            // A bill whose metadata cannot be loaded is logged with its number and skipped, so one
            // broken bill does not empty the report.
            try {
                String tableName = queryBuilder.getContext().getDataEntityMetaProvider().getEntityMetadata(entityName).getTableName();
                result.add(new Pair<>(entityName, tableName));
            } catch (Exception ex) {
                // 忽略
                log.warn("Entity: {} ignored, {}", entityName, ex.getMessage());
            }
        }
        return result;
    }

    /**
     * 查询索引信息
     */
    private IndexInfoResponse queryIndexInfo() {
        // Tenant and account come from the current request context here, while
        // IndexStatisticsReader takes them from the query builder's context.
        RequestContext rc = RequestContext.get();
        CatIndicesAction action = new CatIndicesAction(indexName, queryBuilder.getContext(),
                this.queryBuilder.getDataSource().createDisposableDataSource(), rc.getTenantId(), rc.getAccountId());
        return (IndexInfoResponse) action.execute();
    }
}
