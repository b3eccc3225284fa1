/*
 * Turns a route string into what a monitor query needs: the parsed route, the current request
 * context, the Elasticsearch configuration, a data source for the chosen cluster, and the index
 * kinds to search. The constructor does all the work in order. It parses the route, fetches the
 * config for the current tenant and account, picks the cluster and builds its data source, then
 * sets the index flags. The getters only expose those results.
 */
package kd.bos.cbs.plugin.logorm;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logorm.datasource.dc.MCApi;
import kd.bos.logorm.datasource.es.ESConfig;
import kd.bos.logorm.exception.LogORMExceptionFactory;
import kd.bos.logorm.impl.DataEntityMetaProvider;

import org.apache.http.HttpHost;

public class ElasticMonitorQueryBuilder {
    private final DataSourceRoute dataSourceRoute;
    private final RequestContext rc;
    private final boolean queryIndex;
    private final boolean queryArchiveIndex;
    private final ElasticDisposableDataSource dataSource;
    private final String esConfigSchema;
    private final kd.bos.logorm.request.RequestContext context;

    public ElasticMonitorQueryBuilder(String route) {
        dataSourceRoute = DataSourceRoute.of(route);
        rc = RequestContext.get();
        ESConfig esConfig = MCApi.create().get(rc.getTenantId(), rc.getAccountId());
        this.dataSource = buildDisposableDataSource(esConfig);
        // A physical route queries both regular and archive indexes. A business route queries only
        // regular indexes for @master and only archive indexes for any other key.
        if (dataSourceRoute.getQueryDimension() == DataSourceRoute.QueryDimension.physical) {
            this.queryArchiveIndex = true;
            this.queryIndex = true;
        } else {
            this.queryIndex = dataSourceRoute.isMaster();
            this.queryArchiveIndex = !this.queryIndex;
        }
        esConfigSchema = esConfig.getSchema();
        this.context = new kd.bos.logorm.request.RequestContext(DataEntityMetaProvider.create());
    }

    private ElasticDisposableDataSource buildDisposableDataSource(ESConfig esConfig) {
        ESConfig.ESCluster cluster = null;
        if (!dataSourceRoute.isMaster()) {
            for (Map.Entry<String, ESConfig.ArchiveESInfo> entry : esConfig.getArchiveHostInfo().entrySet()) {
                if (dataSourceRoute.getDataSourceKey().equalsIgnoreCase(entry.getKey())) {
                    cluster = entry.getValue().getEsCluster();
                    break;
                }
            }
        } else {
            cluster = esConfig.getCluster();
        }
        if (cluster == null || cluster.getUrls().isEmpty()) {
            throw LogORMExceptionFactory.createWithContext("Elastic data source not found.route:" + dataSourceRoute);
        }
        return new ElasticDisposableDataSource(esConfig2HttpHost(cluster), cluster.getUsername(), cluster.getNp1(), esConfig.getSchema(), cluster);
    }

    /**
     * Builds one HttpHost per URL, in list order, from the URL's host, port and scheme.
     */
    private HttpHost[] esConfig2HttpHost(ESConfig.ESCluster cluster) {
        HttpHost[] httpHosts = new HttpHost[cluster.getUrls().size()];
        for (int i = 0; i < cluster.getUrls().size(); i++) {
            ESConfig.URL url = cluster.getUrls().get(i);
            httpHosts[i] = new HttpHost(url.getHost(), url.getPort(), url.getSchema());
        }
        return httpHosts;
    }

    public DataSourceRoute getDataSourceRoute() {
        return dataSourceRoute;
    }

    public RequestContext getRc() {
        return rc;
    }

    public boolean isQueryIndex() {
        return queryIndex;
    }

    public boolean isQueryArchiveIndex() {
        return queryArchiveIndex;
    }

    public ElasticDisposableDataSource getDataSource() {
        return dataSource;
    }

    public String getEsConfigSchema() {
        return esConfigSchema;
    }

    public kd.bos.logorm.request.RequestContext getContext() {
        return context;
    }
}
