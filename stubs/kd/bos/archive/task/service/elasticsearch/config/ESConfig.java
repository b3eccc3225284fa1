// Stand-in of the host platform's class kd.bos.archive.task.service.elasticsearch.config.ESConfig:
// the data center's ES log storage, from the settings archive.es.log.enable and archive.es.keys
// (the ES archive keys beside the account's own); no ES server is reached.
package kd.bos.archive.task.service.elasticsearch.config;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class ESConfig {
    private final String accountNumber;
    private final boolean eslogEnable;
    private final Map<String, String> esServerUriMap = new LinkedHashMap<>();

    private ESConfig(String accountNumber, boolean eslogEnable) {
        this.accountNumber = accountNumber;
        this.eslogEnable = eslogEnable;
    }

    public static ESConfig getDcESServer() {
        ESConfig config = new ESConfig(RequestContext.get().getAccountId(), Boolean.getBoolean("archive.es.log.enable"));
        String uri = System.getProperty("archive.es.uri", "http://127.0.0.1:9200");
        config.esServerUriMap.put(config.accountNumber, uri);
        for (String key : System.getProperty("archive.es.keys", "").split("\\s*,\\s*")) {
            if (!key.isEmpty()) {
                config.esServerUriMap.put(key, uri);
            }
        }
        return config;
    }

    public boolean isEslogEnable() {
        return eslogEnable;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public Map<String, String> getEsServerUriMap() {
        return esServerUriMap;
    }
}
