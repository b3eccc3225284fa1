// Stand-in of the host platform's class kd.bos.db.datasource.DBConfig: the configuration of a route's database.
package kd.bos.db.datasource;

import kd.bos.db.DBType;

public class DBConfig {
    private final DBType dbType;
    private final String url;

    public DBConfig(DBType dbType, String url) {
        this.dbType = dbType;
        this.url = url;
    }

    public DBType getDBType() {
        return dbType;
    }

    public String getUrl() {
        return url;
    }
}
