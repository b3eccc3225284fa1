// Stand-in of the host platform's class kd.bos.archive.tablemanager.TableManager: the tables of the
// business and archive databases. Each archive route is an in-memory database of its own; every other
// route is the stand-in's one database.
package kd.bos.archive.tablemanager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.standin.Database;
import kd.bos.xdb.tablemanager.meta.Column;

public class TableManager {
    private static final TableManager INSTANCE = new TableManager();
    private final Set<String> archiveRoutes = new HashSet<>();

    public static TableManager get() {
        return INSTANCE;
    }

    public synchronized void registerArchiveRoute(String routeKey) {
        archiveRoutes.add(routeKey);
    }

    /** Whether a route is an archive route of its own database. */
    public synchronized boolean isArchiveRoute(String routeKey) {
        return archiveRoutes.contains(routeKey);
    }

    /** A new connection to the database of a route, which the caller closes. */
    public synchronized Connection open(DBRoute route) throws SQLException {
        if (archiveRoutes.contains(route.getRouteKey())) {
            return DriverManager.getConnection(Database.archiveUrl(route.getRouteKey()), "sa", "");
        }
        return Database.open();
    }

    public void dropTable(DBRoute route, String table) throws SQLException {
        try (Connection conn = open(route); Statement st = conn.createStatement()) {
            st.execute("DROP TABLE IF EXISTS " + table);
        }
    }

    /** Creates a table in the target database with the columns it has in the source database, if it is not there. */
    public void copyStructure(DBRoute from, DBRoute to, String table) throws SQLException {
        StringBuilder cols = new StringBuilder();
        try (Connection conn = open(from); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String type = md.getColumnTypeName(i);
                if (type.contains("CHAR") && !type.contains("LARGE")) {
                    type += "(" + md.getPrecision(i) + ")";
                } else if (type.equals("DECIMAL") || type.equals("NUMERIC")) {
                    type += "(" + md.getPrecision(i) + "," + md.getScale(i) + ")";
                }
                cols.append(i == 1 ? "" : ", ").append(md.getColumnName(i)).append(' ').append(type);
            }
        }
        try (Connection conn = open(to); Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + cols + ")");
        }
    }

    public boolean existTable(DBRoute route, String table) throws SQLException {
        return DB.exitsTable(route, table);
    }

    public List<Column> getColumns(DBRoute route, String table) throws SQLException {
        return DB.query(route, "SELECT COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE, IS_NULLABLE, COLUMN_DEFAULT"
                + " FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME) = UPPER(?) ORDER BY ORDINAL_POSITION", new Object[]{table}, rs -> {
            List<Column> columns = new ArrayList<>();
            while (rs.next()) {
                columns.add(new Column(rs.getString(1), rs.getString(2), rs.getLong(3), rs.getInt(4), rs.getInt(5),
                        "YES".equals(rs.getString(6)), rs.getString(7)));
            }
            return columns;
        });
    }

    /** The columns of the first list whose names the second lacks. */
    public List<Column> findLackedColumn(List<Column> columns, List<Column> others) {
        List<Column> lacked = new ArrayList<>();
        for (Column c : columns) {
            if (others.stream().noneMatch(o -> o.getColumnName().equalsIgnoreCase(c.getColumnName()))) {
                lacked.add(c);
            }
        }
        return lacked;
    }

    public void addColumn(DBRoute route, String table, Column column) throws SQLException {
        DB.execute(route, "ALTER TABLE " + table + " ADD COLUMN " + column.toDDL());
    }
}
