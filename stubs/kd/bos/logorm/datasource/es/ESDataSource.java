// Stand-in of the host platform's class kd.bos.logorm.datasource.es.ESDataSource: a data source of
// the log store on a cluster; the stand-in reads the log store kept in H2 and never contacts the
// REST client.
package kd.bos.logorm.datasource.es;

import org.elasticsearch.client.RestClient;

public class ESDataSource {
    private final RestClient client;
    private final ESConfig.ESCluster cluster;

    public ESDataSource(RestClient client, String indexPrefix, boolean readOnly, ESConfig.ESCluster cluster) {
        this.client = client;
        this.cluster = cluster;
    }

    public ESConfig.ESCluster getCluster() {
        return cluster;
    }
}
