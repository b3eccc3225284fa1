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
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.sql.SQLInfo;

public class DB {
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        ShardingResult sharded = sharded(sql, params);
        if (sharded != null) {
            for (SQLInfo si : sharded.getSQLInfos()) {
                execute(route, NoShardingHint.genNoShardingSQL(si.getSql()), si.getParams());
            }
            return true;
        }
        return Database.run(route == null ? null : route.getRouteKey(), conn -> {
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
        ShardingResult sharded = sharded(sql, params);
        if (sharded != null) {
            int n = 0;
            for (SQLInfo si : sharded.getSQLInfos()) {
                n += update(route, NoShardingHint.genNoShardingSQL(si.getSql()), si.getParams());
            }
            return n;
        }
        return Database.run(route == null ? null : route.getRouteKey(), conn -> {
            try (PreparedStatement ps = conn.prepareStatement(Database.dialect(sql))) {
                Database.bindParams(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return Database.run(route == null ? null : route.getRouteKey(), conn -> {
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
        ShardingResult sharded = sharded(sql, params);
        String text = sharded == null ? sql : sharded.unionSql();
        Object[] values = sharded == null ? params : sharded.unionParams();
        return Database.run(route == null ? null : route.getRouteKey(), conn -> {
            try (PreparedStatement ps = conn.prepareStatement(Database.dialect(text))) {
                Database.bindParams(ps, values);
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

    /** Whether two routes reach one physical database. */
    public static boolean isUseTheSameDatabase(String routeKey1, String routeKey2) {
        return Database.url(routeKey1).equals(Database.url(routeKey2));
    }

    /** A new id: its creation time in milliseconds times 1000 plus a sequence (see ID.getCreateTime). */
    public static long genGlobalLongId() {
        return IDS.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() * 1000));
    }

    public static long genLongId(String tableName) {
        return genGlobalLongId();
    }

    /** A statement on sharded tables as the sharding engine splits it, when sharding is on; else null. */
    private static ShardingResult sharded(String sql, Object[] params) {
        return isXDBEnable() ? ShardingEngineFactory.get().route(sql, params) : null;
    }

    /** Whether sharding is on: the setting xdb.enable. */
    public static boolean isXDBEnable() {
        return Boolean.parseBoolean(System.getProperty("xdb.enable", "false"));
    }

    /** Runs work with the sharding engine's table manager on the route (one database here). */
    public static <T> T __setupExtContextForUsingXdbTableManager(DBRoute route, boolean readOnly, java.util.concurrent.Callable<T> work) {
        try {
            return work.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
