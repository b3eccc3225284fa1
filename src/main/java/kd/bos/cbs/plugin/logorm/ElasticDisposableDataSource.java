/*
 * Builds Elasticsearch data sources that share one RestClient per distinct sorted host set and
 * name. The key from getShardingKey indexes a static map, so every instance with the same hosts
 * and name reuses the client built first. Each call of createDisposableDataSource wraps that
 * shared client in a new ESDataSource, and the given cluster is passed along with it.
 */
package kd.bos.cbs.plugin.logorm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logorm.config.LogORMConfig;
import kd.bos.logorm.datasource.es.ESConfig;
import kd.bos.logorm.datasource.es.ESDataSource;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.NodeSelector;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

public class ElasticDisposableDataSource {
    /**
     * This map is shared by all instances, and this class only ever adds entries to it.
     */
    private final static ConcurrentHashMap<String, RestClient> CLIENT_FACTORY = new ConcurrentHashMap<>();
    private final HttpHost[] hosts;
    private final String name;
    private final String np1;
    private String shardingKey;
    private final String esConfigSchema;
    private final ESConfig.ESCluster esCluster;

    public ElasticDisposableDataSource(HttpHost[] hosts, String name, String np1, String esConfigSchema, ESConfig.ESCluster esCluster) {
        this.hosts = hosts;
        this.name = name;
        this.np1 = np1;
        this.esConfigSchema = esConfigSchema;
        this.esCluster = esCluster;
    }

    private String getShardingKey() {
        if (shardingKey == null) {
            List<String> hostKeys = new ArrayList<>(hosts.length);
            for (HttpHost host : hosts) {
                hostKeys.add(host.getSchemeName() + "://" + host.getHostName() + ':' + host.getPort());
            }
            hostKeys.sort(String::compareTo);
            String hostKey = String.join(",", hostKeys);
            shardingKey = hostKey + '#' + name;
        }
        return shardingKey;
    }

    public ESDataSource createDisposableDataSource() {
        String clientShardingKey = getShardingKey();
        // computeIfAbsent on the concurrent map builds at most one client per key, even with
        // concurrent callers.
        RestClient restClient = CLIENT_FACTORY.computeIfAbsent(clientShardingKey, k -> {
            RestClientBuilder builder = RestClient.builder(hosts);
            // Credentials and the connection caps of two per route and two in total are set only
            // when name is non-null. Without a name, the client keeps the builder's default HTTP
            // settings.
            if (name != null) {
                final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(name, np1));
                builder.setHttpClientConfigCallback(rcc -> {
                    rcc.setDefaultCredentialsProvider(credentialsProvider);
                    rcc.setMaxConnPerRoute(2);
                    rcc.setMaxConnTotal(2);
                    return rcc;
                });
            }
            builder.setNodeSelector(NodeSelector.SKIP_DEDICATED_MASTERS);
            // Timeouts are read from LogORMConfig only when a client is first built, so later
            // config changes do not reach a cached client.
            builder.setRequestConfigCallback(rcc -> {
                rcc.setConnectTimeout(LogORMConfig.getSocketTimeout());
                rcc.setSocketTimeout(LogORMConfig.getQueryTimeout());
                rcc.setConnectionRequestTimeout(LogORMConfig.getConnectionTimeout());
                return rcc;
            });
            return builder.build();
        });
        return new ESDataSource(restClient, null, false, esCluster);
    }

    public String getEsConfigSchema() {
        return esConfigSchema;
    }
}
