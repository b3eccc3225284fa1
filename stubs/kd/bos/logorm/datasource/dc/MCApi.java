// Stand-in of the host platform's class kd.bos.logorm.datasource.dc.MCApi: the management service's
// log-store config of an account. Settings: logorm.es.enable, logorm.es.schema (the account id),
// logorm.es.urls (this machine); the archive clusters are the host's mc_es_archive rows.
package kd.bos.logorm.datasource.dc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logorm.datasource.es.ESConfig;
import kd.bos.standin.Store;

public class MCApi {
    public static MCApi create() {
        return new MCApi();
    }

    public boolean enableElastic(String tenantId, String accountId) {
        return Boolean.getBoolean("logorm.es.enable");
    }

    public ESConfig get(String tenantId, String accountId) {
        ESConfig config = new ESConfig(System.getProperty("logorm.es.schema", accountId),
                new ESConfig.ESCluster(System.getProperty("logorm.es.urls", "http://127.0.0.1:9200"), null, null));
        for (DynamicObject row : Store.load("mc_es_archive", null, "id")) {
            String key = row.getString("id");
            config.getArchiveHostInfo().put(key, new ESConfig.ArchiveESInfo(key, row.getString("name"),
                    new ESConfig.ESCluster(row.getString("urls"), null, null)));
        }
        return config;
    }
}
