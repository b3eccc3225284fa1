/*
 * Holds one column definition as read from a database dictionary. Two columns are equal when name,
 * type, length, precision, scale, nullability and default all match. columnId is ignored, so the
 * same column at another position still matches. hashCode uses exactly the same fields, so equal
 * columns land together in hash sets and maps.
 */
package kd.bos.cbs.plugin.sharding.common.validate;

import java.util.Objects;

/**
 * 表的列定义，按数据库字典读出；两列的定义一致即相等，与列序号无关。
 */
public class Column {
    private String columnName;
    private String dataType;
    private long dataLength;
    private int dataPrecision;
    private int dataScale;
    /**
     * Position of the column, left out of equals and hashCode.
     */
    private int columnId;
    private boolean nullable;
    /**
     * Compared with Objects.equals, so the default's class matters: a default read as the String
     * "0" and one read as the number 0 are not equal.
     */
    private Object dataDefault;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public long getDataLength() {
        return dataLength;
    }

    public void setDataLength(long dataLength) {
        this.dataLength = dataLength;
    }

    public int getDataPrecision() {
        return dataPrecision;
    }

    public void setDataPrecision(int dataPrecision) {
        this.dataPrecision = dataPrecision;
    }

    public int getDataScale() {
        return dataScale;
    }

    public void setDataScale(int dataScale) {
        this.dataScale = dataScale;
    }

    public int getColumnId() {
        return columnId;
    }

    public void setColumnId(int columnId) {
        this.columnId = columnId;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public Object getDataDefault() {
        return dataDefault;
    }

    public void setDataDefault(Object dataDefault) {
        this.dataDefault = dataDefault;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also turns null into false.
        if (!(o instanceof Column)) {
            return false;
        }
        Column c = (Column) o;
        // Name and type compare case-sensitively, so ID and id differ.
        return Objects.equals(columnName, c.columnName) && Objects.equals(dataType, c.dataType) && dataLength == c.dataLength
                && dataPrecision == c.dataPrecision && dataScale == c.dataScale && nullable == c.nullable
                && Objects.equals(dataDefault, c.dataDefault);
    }

    @Override
    public int hashCode() {
        // Must list the same fields as equals. Adding a field to only one of the two breaks
        // lookups in hash sets and maps.
        return Objects.hash(columnName, dataType, dataLength, dataPrecision, dataScale, nullable, dataDefault);
    }
}
