// Stand-in of the host platform's class kd.bos.archive.sync.spi.connection.ConnectionTypeFactory:
// the connection types an archive sync can target, type key to name.
package kd.bos.archive.sync.spi.connection;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ConnectionTypeFactory {
    private ConnectionTypeFactory() {
    }

    public static Map<String, String> getAll() {
        Map<String, String> types = new LinkedHashMap<>();
        types.put("jdbc", "JDBC");
        types.put("es", "ElasticSearch");
        return types;
    }
}
