// Stand-in of the host platform's class kd.bos.archive.task.service.elasticsearch.config.ESConfig: the
// Elasticsearch log archive of the data center; off unless the setting archive.eslog.enable is true.
package kd.bos.archive.task.service.elasticsearch.config;

public class ESConfig {
    private static final ESConfig DC = new ESConfig();

    public static ESConfig getDcESServer() {
        return DC;
    }

    public boolean isEslogEnable() {
        return Boolean.getBoolean("archive.eslog.enable");
    }
}
