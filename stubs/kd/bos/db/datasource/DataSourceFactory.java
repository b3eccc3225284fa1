// Stand-in of the host platform's class kd.bos.db.datasource.DataSourceFactory: every route of the
// stand-in reaches its one database, whose type its connection tells.
package kd.bos.db.datasource;

import java.sql.Connection;

import kd.bos.db.DBType;
import kd.bos.standin.Database;

public class DataSourceFactory {
    public static DBConfig getDBConfig(String tenantId, String routeKey, String accountId) {
        try (Connection conn = Database.open()) {
            return new DBConfig(DBType.of(conn.getMetaData().getDatabaseProductName()), Database.URL);
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
