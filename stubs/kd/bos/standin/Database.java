// Part of the stand-in host: the in-memory H2 database behind DB, TX and the ORM. Every route key
// reaches the same database, except a database instance (mc_dbinstance) that names a database of its
// own: a business database, a second in-memory H2 database. A transaction opened by TX binds its
// connection to the thread.
package kd.bos.standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Database {
    public static final String URL = "jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1";
    private static final ThreadLocal<Connection> BOUND = new ThreadLocal<>();
    private static final Map<String, String> URLS = new ConcurrentHashMap<>();

    private Database() {
    }

    /** A new connection of its own, which the caller closes. */
    public static Connection open() {
        try {
            return DriverManager.getConnection(URL, "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open the stand-in database", e);
        }
    }

    public static Connection bound() {
        return BOUND.get();
    }

    public static void bind(Connection conn) {
        if (conn == null) {
            BOUND.remove();
        } else {
            BOUND.set(conn);
        }
    }

    public interface ConnectionWork<T> {
        T run(Connection conn) throws Exception;
    }

    /** The URL of the database a route reaches: its instance's own database (mc_dbinstance.database), else the stand-in's. */
    public static String url(String routeKey) {
        if (routeKey != null && kd.bos.archive.tablemanager.TableManager.get().isArchiveRoute(routeKey)) {
            // an archive route of the archive engine's runs: the archive's own database
            return archiveUrl(routeKey);
        }
        String url = routeKey == null ? URL : URLS.get(routeKey);
        if (url != null) {
            return url;
        }
        if (isArchiveDatabase(routeKey)) {
            // an archive key of the registry that is no data route: the archive's own database
            url = archiveUrl(routeKey);
            URLS.put(routeKey, url);
            return url;
        }
        String name = null;
        try (Connection conn = open(); PreparedStatement ps = conn.prepareStatement("SELECT fdatabase FROM t_mc_dbinstance WHERE fnumber = ?")) {
            ps.setString(1, routeKey);
            try (ResultSet rs = ps.executeQuery()) {
                name = rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            return URL; // the instance table is not there yet
        }
        url = name == null || name.isEmpty() ? URL : "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
        URLS.put(routeKey, url);
        return url;
    }

    /** The URL of an archive's own in-memory database. */
    public static String archiveUrl(String archiveKey) {
        return "jdbc:h2:mem:archive_" + archiveKey + ";DB_CLOSE_DELAY=-1";
    }

    private static boolean isArchiveDatabase(String routeKey) {
        try (Connection conn = open(); PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM t_mc_archive_route WHERE farchivekey = ?"
                + " AND ftype = 'db' AND farchivekey NOT IN (SELECT froute FROM t_mc_archive_route)")) {
            ps.setString(1, routeKey);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            return false; // the registry is not there yet
        }
    }

    /** Runs work on the database of the route: as run(work) on the stand-in's, else on a connection of its own. */
    public static <T> T run(String routeKey, ConnectionWork<T> work) {
        String url = url(routeKey);
        if (URL.equals(url)) {
            return run(work);
        }
        try (Connection conn = DriverManager.getConnection(url, "sa", "")) {
            return work.run(conn);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs work on the thread's transaction, or on a connection of its own. */
    public static <T> T run(ConnectionWork<T> work) {
        Connection tx = BOUND.get();
        try {
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection conn = open()) {
                return work.run(conn);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The code's SQL in H2's dialect: the platform's "DELETE table" takes FROM in H2. */
    public static String dialect(String sql) {
        // DATEADD(date, seconds) of the platform's dialect is H2's DATEADD(SECOND, seconds, date)
        sql = sql.replaceAll("(?i)DATEADD\\(\\s*NOW\\(\\)\\s*,\\s*([^()]+)\\)", "DATEADD(SECOND, CAST($1 AS BIGINT), NOW())");
        return sql.replaceFirst("(?is)^\\s*DELETE\\s+(?!FROM\\s)", "DELETE FROM ")
                // the platform's paging "select top n,m ..." (n rows from row m)
                .replaceFirst("(?is)^\\s*select\\s+top\\s+(\\d+)\\s*,\\s*(\\d+)\\s+(.*)$", "select $3 LIMIT $1 OFFSET $2")
                // the platform's drop of a table that may be gone
                .replaceFirst("(?is)^\\s*IF\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_USERTABLES\\s+WHERE\\s+KSQL_TABNAME\\s*=\\s*'[^']*'\\s*\\)\\s*DROP\\s+TABLE\\s+(\\S+)\\s*$",
                        "DROP TABLE IF EXISTS $1");
    }

    /** Whether a stored or typed flag is on: true, "1" or "true", as flags are kept in CHAR(1) columns. */
    public static boolean isTrue(Object v) {
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public static void bindParams(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
                v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            } else if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            } else if (v instanceof Enum) {
                v = v.toString();
            }
            ps.setObject(i + 1, v);
        }
    }
}
