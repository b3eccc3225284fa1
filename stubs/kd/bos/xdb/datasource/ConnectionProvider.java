// Stand-in of the host platform's class kd.bos.xdb.datasource.ConnectionProvider: the connection of
// the current database route; the stand-in host's is H2.
package kd.bos.xdb.datasource;

public final class ConnectionProvider {
    private static final ConnectionProvider INSTANCE = new ConnectionProvider();

    private ConnectionProvider() {
    }

    public static ConnectionProvider get() {
        return INSTANCE;
    }

    public ConnectionHolder getConnectionHolder() {
        return new ConnectionHolder();
    }

    public static final class ConnectionHolder {
        public DBType getDBType() {
            return DBType.h2;
        }
    }
}
