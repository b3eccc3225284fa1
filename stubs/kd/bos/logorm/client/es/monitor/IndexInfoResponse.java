// Stand-in of the host platform's class kd.bos.logorm.client.es.monitor.IndexInfoResponse: the
// indices that a cat-indices request lists, with their documents and bytes.
package kd.bos.logorm.client.es.monitor;

import java.util.ArrayList;
import java.util.List;

public class IndexInfoResponse {
    private final List<Index> indices = new ArrayList<>();

    public List<Index> getIndices() {
        return indices;
    }

    public static class Index {
        private final String indexName;
        private final int docsCount;
        private final String storeSize;

        public Index(String indexName, int docsCount, String storeSize) {
            this.indexName = indexName;
            this.docsCount = docsCount;
            this.storeSize = storeSize;
        }

        public String getIndexName() {
            return indexName;
        }

        public int getDocsCount() {
            return docsCount;
        }

        public String getStoreSize() {
            return storeSize;
        }
    }
}
