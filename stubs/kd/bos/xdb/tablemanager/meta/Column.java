// Stand-in of the host platform's class kd.bos.xdb.tablemanager.meta.Column: a column of a table,
// its name and SQL type.
package kd.bos.xdb.tablemanager.meta;

public class Column {
    private final String columnName;
    private final String type;

    public Column(String columnName, String type) {
        this.columnName = columnName;
        this.type = type;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The SQL type as a column definition takes it, e.g. VARCHAR(200). */
    public String getType() {
        return type;
    }
}
