// Stand-in of the host platform's class kd.bos.logorm.datasource.es.ESConfig: the Elasticsearch log
// store of an account: its schema, its cluster and the archive clusters by key.
package kd.bos.logorm.datasource.es;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ESConfig {
    private final String schema;
    private final ESCluster cluster;
    private final Map<String, ArchiveESInfo> archiveHostInfo = new LinkedHashMap<>();

    public ESConfig(String schema, ESCluster cluster) {
        this.schema = schema;
        this.cluster = cluster;
    }

    public String getSchema() {
        return schema;
    }

    public ESCluster getCluster() {
        return cluster;
    }

    public Map<String, ArchiveESInfo> getArchiveHostInfo() {
        return archiveHostInfo;
    }

    /** A cluster: its addresses and the user that signs in. */
    public static class ESCluster {
        private final List<URL> urls = new ArrayList<>();
        private final String username;
        private final String np1;

        public ESCluster(String urls, String username, String np1) {
            for (String u : urls.split(",")) {
                java.net.URI uri = java.net.URI.create(u.trim());
                this.urls.add(new URL(uri.getScheme(), uri.getHost(), uri.getPort()));
            }
            this.username = username;
            this.np1 = np1;
        }

        public List<URL> getUrls() {
            return urls;
        }

        public String getUsername() {
            return username;
        }

        public String getNp1() {
            return np1;
        }
    }

    public static class URL {
        private final String schema;
        private final String host;
        private final int port;

        public URL(String schema, String host, int port) {
            this.schema = schema;
            this.host = host;
            this.port = port;
        }

        public String getSchema() {
            return schema;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }
    }

    /** An archive cluster of the log store. */
    public static class ArchiveESInfo {
        private final String key;
        private final String name;
        private final ESCluster esCluster;

        public ArchiveESInfo(String key, String name, ESCluster esCluster) {
            this.key = key;
            this.name = name;
            this.esCluster = esCluster;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public ESCluster getEsCluster() {
            return esCluster;
        }
    }
}
