// Stand-in of the host platform's class kd.bos.xdb.tablemanager.meta.MetaFactory: a table's columns
// read from the stand-in database's catalogue, and the DDL that adds or drops one.
package kd.bos.xdb.tablemanager.meta;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class MetaFactory {
    private static final Meta META = new Meta();

    private MetaFactory() {
    }

    public static Meta getMeta() {
        return META;
    }

    public static final class Meta {
        public List<Column> queryColumns(String table) {
            return queryColumns(DBRoute.basedata.getRouteKey(), table);
        }

        /** The table's columns in their order; none for a table that does not exist. */
        public List<Column> queryColumns(String routeKey, String table) {
            return DB.query(DBRoute.of(routeKey), "SELECT COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE,"
                    + " IS_NULLABLE, COLUMN_DEFAULT FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = SCHEMA() AND LOWER(TABLE_NAME) = ?"
                    + " ORDER BY ORDINAL_POSITION", new Object[]{table.toLowerCase()}, rs -> {
                        List<Column> columns = new ArrayList<>();
                        while (rs.next()) {
                            columns.add(new Column(rs.getString(1), rs.getString(2), rs.getLong(3), rs.getInt(4), rs.getInt(5),
                                    "YES".equals(rs.getString(6)), rs.getString(7)));
                        }
                        return columns;
                    });
        }

        public void addColumn(String routeKey, String table, Column column) {
            DB.execute(DBRoute.of(routeKey), "ALTER TABLE " + table + " ADD COLUMN " + column.toDDL());
        }

        public void dropColumn(String routeKey, String table, String columnName) {
            DB.execute(DBRoute.of(routeKey), "ALTER TABLE " + table + " DROP COLUMN " + columnName);
        }
    }

}
