// Stand-in of the host platform's class kd.bos.xdb.sharding.sql.SQLInfo: one statement with its values.
package kd.bos.xdb.sharding.sql;

public class SQLInfo {
    private final String sql;
    private final Object[] params;

    public SQLInfo(String sql, Object[] params) {
        this.sql = sql;
        this.params = params;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParams() {
        return params;
    }

    @Override
    public String toString() {
        return sql;
    }
}
