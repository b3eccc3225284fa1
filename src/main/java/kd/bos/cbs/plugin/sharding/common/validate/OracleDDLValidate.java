/*
 * Compares and repairs the column definitions of an Oracle table against another table, using the
 * user_tab_columns and user_ind_columns dictionary views of the connected user. Table names are
 * upper-cased before binding or writing. queryColumns builds Column objects from the dictionary.
 * dropAndAddColumn drops and re-adds each given column on toCompareTable through shardTableRoute.
 * queryIndexInColumns maps each index on compareTable that contains a given column to that index's
 * columns, resolved against the inherited columns list, which must be filled before the call.
 */
package kd.bos.cbs.plugin.sharding.common.validate;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;

public class OracleDDLValidate extends AbstractDDLValidate {

    /**
     * Built once at class load with the hint and dialect applied. The single parameter is the
     * table name, and ordering by column_id keeps the list in table order.
     */
    private static final String SQL = KSQL.dialect(NoShardingHint.genNoShardingSQL(
            "select column_name,data_type,"
                    + "char_length,data_precision,data_scale,"
                    + "nullable,data_default,"
                    + "column_id,table_name from user_tab_columns  where table_name=? order by column_id"));

    /**
     * Only the comparison route and the two table names are given here; the two-route form below
     * also sets shardTableRoute.
     */
    public OracleDDLValidate(DBRoute dbRoute, String compareTable, String toCompareTable) {
        super(dbRoute, compareTable, toCompareTable);
    }


    public OracleDDLValidate(DBRoute dbRoute, DBRoute shardTableRoute, String compareTable, String toCompareTable) {
        super(dbRoute, shardTableRoute, compareTable, toCompareTable);
    }

    @Override
    List<Column> queryColumns(String table) {
        // Reads through the instance's dbRoute; the two-argument form reads the same layout over
        // another route.
        return queryColumns(table,dbRoute);
    }

    @Override
    List<Column> queryColumns(String table, DBRoute curDBRoute) {
        // The name is upper-cased because the dictionary holds unquoted identifiers in capitals.
        List<Column> oracleRet = DB.query(curDBRoute, SQL, new Object[]{table.toUpperCase()}, (ResultSet rs) -> {
            List<Column> oracleQuery = new ArrayList<>(8);
            while (rs.next()) {
                Column oracleColumn = new Column();
                oracleColumn.setColumnName(rs.getString("column_name"));
                String dataType = rs.getString("data_type");
                oracleColumn.setDataType(dataType);
                oracleColumn.setDataLength(parseLongNullAsZero(rs.getString("char_length")));
                oracleColumn.setDataPrecision(parseIntNullAsZero(rs.getString("data_precision")));
                oracleColumn.setDataScale(parseIntNullAsZero(rs.getString("data_scale")));
                oracleColumn.setNullable("Y".equals(rs.getString("nullable")));
                // NUMBER and BINARY_BIGINT get 0 and VARCHAR a space, whatever is stored; CHAR and
                // NCHAR keep the stored default; other types get none.
                if ("NUMBER".equals(dataType) || ("BINARY_BIGINT".equals(dataType))) {
                    oracleColumn.setDataDefault(0);
                } else if ("VARCHAR".equals(dataType)) {
                    oracleColumn.setDataDefault(' ');
                } else if ("CHAR".equals(dataType) || "NCHAR".equals(dataType)) {
                    String column_default = rs.getString("data_default");
                    // data_default is trimmed before the comparison. Example: '0' in quotes
                    // becomes the character '0', a null or blank default becomes a space, and
                    // other text is kept as trimmed.
                    column_default = column_default == null ? "" : column_default.trim();
                    oracleColumn.setDataDefault(StringUtils.isEmpty(column_default) ? ' '
                            : ("'0'".equals(column_default) ? (char) 0x30 : column_default));
                }
                oracleColumn.setColumnId(Integer.parseInt(rs.getString("column_id")));
                oracleQuery.add(oracleColumn);
            }
            return oracleQuery;
        });
        return oracleRet;
    }


    /**
     * 根据比较结果先删除再添加缺失的列
     *
     * @param lackedColumn 缺失的列
     */
    @Override
    void dropAndAddColumn(Set<Column> lackedColumn) {
        StringBuilder oracleAddSql = new StringBuilder(256);
        for (Column column : lackedColumn) {
            oracleAddSql.setLength(0);
            // Only the table name is upper-cased here; the column name is written as queryColumns
            // read it.
            oracleAddSql.append("alter table ").append(toCompareTable.toUpperCase()).append(" add ").append(column.getColumnName())
                    .append(' ');
            String dataType = column.getDataType();
            long dataLength = column.getDataLength();
            int dataScale = column.getDataScale();
            int dataPrecision = column.getDataPrecision();
            // Example: a nullable VARCHAR2 with char_length 100 and no precision gives "alter
            // table T add FNAME VARCHAR2(100) DEFAULT ' '".
            switch (dataType) {
                case "DATE": {
                    oracleAddSql.append("DATE");
                    break;
                }
                // NUMBER and DECIMAL are written with no precision or scale, so the source's
                // precision and scale are not carried to the added column.
                case "NUMBER":
                case "DECIMAL": {
                    oracleAddSql.append(dataType);
                    break;
                }
                default: {
                    oracleAddSql.append(dataType);
                    // The size comes from the scale first, then the precision, then the character
                    // length.
                    if (dataScale != 0) {
                        oracleAddSql.append("(").append(dataPrecision).append(",").append(dataScale).append(")");
                    } else if (dataPrecision != 0) {
                        oracleAddSql.append("(").append(dataPrecision).append(")");
                    } else if (dataLength != 0L) {
                        oracleAddSql.append("(").append(dataLength).append(")");
                    }
                }
            }
            /*ORACLE设置默认字段*/
            if ("NUMBER".equals(dataType) || "DECIMAL".equals(dataType)) {
                oracleAddSql.append(" DEFAULT 0");
            } else if ("VARCHAR2".equals(dataType) || "NVARCHAR2".equals(dataType)) {
                oracleAddSql.append(" DEFAULT ' '");
            } else if ("CHAR".equals(dataType) && dataLength == 1 || "NCHAR".equals(dataType) && dataLength == 1) {
                oracleAddSql.append(" DEFAULT '0'");
            }
            /*非空属性*/
            if (!column.isNullable()) {
                oracleAddSql.append(" NOT NULL");
            }
            // Any same-named column is removed first, together with its values. Oracle commits
            // each DDL statement on its own, so columns finished before a failing statement stay
            // changed.
            dropColumn(toCompareTable, shardTableRoute, column);
            DB.execute(shardTableRoute, KSQL.dialect(NoShardingHint.genNoShardingSQL(oracleAddSql.toString())));
        }
    }

    @Override
    Map<String, List<Column>> queryIndexInColumns(Set<Column> columnSet) {
        Map<String, List<Column>> oracleRet = new HashMap<>(columnSet.size());
        String oracleQueryIndexSql = "select index_name from user_ind_columns where"
                + " table_name=? and column_name = ?";
        // This lookup filters on the index name alone and orders by column_position, which is the
        // key order.
        String oracleQueryColumnExistIndexSql = "select column_name from user_ind_columns where "
                + "index_name = ? order by column_position asc";
        for (Column column : columnSet) {
            // Every index name found is used, so a column that belongs to several indexes is
            // recorded under each of them.
            List<String> oracleIndexes = DB.query(dbRoute
                    , KSQL.dialect(NoShardingHint.genNoShardingSQL(oracleQueryIndexSql))
                    , new Object[]{compareTable.toUpperCase(), column.getColumnName()} ,  rs ->  {
                        List<String> indexNames = new ArrayList<>(2);
                        while (rs.next()) {
                            indexNames.add(rs.getString("index_name"));
                        }
                        return indexNames;
                    });
            for (String oracleIndex : oracleIndexes) {
                List<Column> oracleColumnList = oracleRet.computeIfAbsent(oracleIndex, k -> new ArrayList<>(2));
                // The lookup runs only while the index's entry is empty, so an index shared by
                // several given columns is read once. An entry left empty because no name matched
                // is read again.
                if (oracleColumnList.isEmpty()) {
                    List<String> oracleQueryColumnName = DB.query(dbRoute,
                            KSQL.dialect(NoShardingHint.genNoShardingSQL(oracleQueryColumnExistIndexSql))
                            , new Object[]{oracleIndex}, rs -> {
                                List<String> queryColumn = new ArrayList<>(2);
                                while (rs.next()) {
                                    queryColumn.add(rs.getString("column_name"));
                                }
                                return queryColumn;
                            });
                    List<Column> collectColumn = new ArrayList<>(2);
                    // Dictionary names are matched exactly against the inherited columns list, and
                    // the first match is taken. Unmatched names are skipped.
                    oracleQueryColumnName.forEach(name -> {
                        for (Column c : columns) {
                            if (name.equals(c.getColumnName())) {
                                collectColumn.add(c);
                                break;
                            }
                        }
                    });
                    oracleColumnList.addAll(collectColumn);
                }
            }
        }
        return oracleRet;
    }

}
