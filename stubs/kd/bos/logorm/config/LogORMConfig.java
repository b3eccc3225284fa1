// Stand-in of the host platform's class kd.bos.logorm.config.LogORMConfig: the log store's client
// timeouts in milliseconds, from settings.
package kd.bos.logorm.config;

public class LogORMConfig {
    public static int getSocketTimeout() {
        return Integer.getInteger("logorm.es.socketTimeout", 5000);
    }

    public static int getQueryTimeout() {
        return Integer.getInteger("logorm.es.queryTimeout", 30000);
    }

    public static int getConnectionTimeout() {
        return Integer.getInteger("logorm.es.connectionTimeout", 5000);
    }
}
