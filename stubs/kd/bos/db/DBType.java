// Stand-in of the host platform's enum kd.bos.db.DBType: the type of a database, as its JDBC
// driver names it.
package kd.bos.db;

public enum DBType {
    MySQL, Oracle, PostgreSQL, SQLServer, DM, H2;

    public static DBType of(String productName) {
        for (DBType t : values()) {
            if (productName.toLowerCase().startsWith(t.name().toLowerCase())) {
                return t;
            }
        }
        throw new IllegalArgumentException("unknown database " + productName);
    }
}
