// Stand-in of the host platform's class kd.bos.db.DB: runs the code's SQL on the stand-in H2
// database with values bound as parameters.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.standin.Database;
import kd.bos.standin.ListDataSet;

public class DB {
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return Database.run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(Database.dialect(sql))) {
                Database.bindParams(ps, params);
                ps.execute();
                return true;
            }
        });
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Database.run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(Database.dialect(sql))) {
                Database.bindParams(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return Database.run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(Database.dialect(sql))) {
                for (Object[] params : paramsList) {
                    Database.bindParams(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Database.run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(Database.dialect(sql))) {
                Database.bindParams(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, ListDataSet::of);
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return query(route, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?)",
                new Object[]{tableName}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    public static long genLongId(String tableName) {
        return IDS.incrementAndGet();
    }
}
