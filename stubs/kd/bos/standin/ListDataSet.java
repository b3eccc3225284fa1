// Part of the stand-in host: a DataSet held in memory.
package kd.bos.standin;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ListDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public ListDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** Reads all rows of a result set; column names are lower case. */
    public static ListDataSet of(ResultSet rs) throws Exception {
        ResultSetMetaData md = rs.getMetaData();
        Field[] fields = new Field[md.getColumnCount()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), typeOf(md.getColumnType(i + 1)));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                Object v = rs.getObject(i + 1);
                row[i] = v instanceof java.sql.Clob ? rs.getString(i + 1) : v;
            }
            rows.add(row);
        }
        return new ListDataSet(new RowMeta(fields), rows);
    }

    private static DataType typeOf(int sqlType) {
        switch (sqlType) {
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.BIGINT:
                return DataType.LongType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
                return DataType.BooleanType;
            case Types.TIMESTAMP:
            case Types.DATE:
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }

    public List<Object[]> rows() {
        return rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new ArrayRow(rows.get(cursor++));
    }

    @Override
    public DataSet limit(int start, int limit) {
        List<Object[]> rest = rows.subList(Math.min(cursor + start, rows.size()), rows.size());
        return new ListDataSet(meta, new java.util.ArrayList<>(rest.subList(0, Math.min(limit, rest.size()))));
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(meta, new ArrayList<>(rows.subList(cursor, rows.size())));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return ListDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return ListDataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    private class ArrayRow implements Row {
        private final Object[] values;

        ArrayRow(Object[] values) {
            this.values = values;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public Object get(String field) {
            return values[meta.getFieldIndex(field)];
        }

        @Override
        public String getString(int index) {
            Object v = get(index);
            return v == null ? null : v.toString();
        }

        @Override
        public String getString(String field) {
            return getString(meta.getFieldIndex(field));
        }

        @Override
        public Long getLong(int index) {
            Object v = get(index);
            return v == null ? null : (v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString()));
        }

        @Override
        public Long getLong(String field) {
            return getLong(meta.getFieldIndex(field));
        }

        @Override
        public Integer getInteger(int index) {
            Object v = get(index);
            return v == null ? null : (v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString()));
        }

        @Override
        public Integer getInteger(String field) {
            return getInteger(meta.getFieldIndex(field));
        }

        @Override
        public Boolean getBoolean(String field) {
            Object v = get(field);
            return v == null ? null : Database.isTrue(v);
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object v = get(field);
            return v == null ? null : (v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString()));
        }

        @Override
        public Date getDate(String field) {
            return (Date) get(field);
        }
    }
}
