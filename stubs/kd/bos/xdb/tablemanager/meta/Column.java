// Stand-in of the host platform's class kd.bos.xdb.tablemanager.meta.Column: a column's definition
// as the database's catalogue gives it; two columns are equal when their definitions are.
package kd.bos.xdb.tablemanager.meta;

import java.util.Objects;

public class Column {
    private final String columnName;
    private final String dataType;
    private final long dataLength;
    private final int dataPrecision;
    private final int dataScale;
    private final boolean nullable;
    private final String dataDefault;

    public Column(String columnName, String dataType, long dataLength, int dataPrecision, int dataScale, boolean nullable, String dataDefault) {
        this.columnName = columnName.toLowerCase();
        this.dataType = dataType;
        this.dataLength = dataLength;
        this.dataPrecision = dataPrecision;
        this.dataScale = dataScale;
        this.nullable = nullable;
        this.dataDefault = dataDefault;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The column's type in the database's DDL, e.g. "CHARACTER VARYING(50)". */
    public String toDDL() {
        boolean sized = dataType.contains("CHAR") && dataLength > 0;
        boolean decimal = ("DECIMAL".equals(dataType) || "NUMERIC".equals(dataType)) && dataPrecision > 0;
        return columnName + " " + dataType + (sized ? "(" + dataLength + ")" : decimal ? "(" + dataPrecision + "," + dataScale + ")" : "")
                + (dataDefault == null ? "" : " DEFAULT " + dataDefault) + (nullable ? "" : " NOT NULL");
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Column)) {
            return false;
        }
        Column c = (Column) o;
        return columnName.equals(c.columnName) && dataType.equals(c.dataType) && dataLength == c.dataLength
                && dataPrecision == c.dataPrecision && dataScale == c.dataScale && nullable == c.nullable
                && Objects.equals(dataDefault, c.dataDefault);
    }

    @Override
    public int hashCode() {
        return Objects.hash(columnName, dataType, dataLength, dataPrecision, dataScale, nullable, dataDefault);
    }

    @Override
    public String toString() {
        return toDDL();
    }
}
