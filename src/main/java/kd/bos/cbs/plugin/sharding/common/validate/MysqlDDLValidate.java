/*
 * Compares and repairs the column definitions of a MySQL table against another table. queryColumns
 * reads each column's type, sizes, nullability, position and a type-based default from
 * information_schema.columns of the current schema. dropAndAddColumn turns those Column objects
 * back into ALTER TABLE ... ADD statements on toCompareTable, dropping any same-named column first
 * and running both statements through shardTableRoute. queryIndexInColumns maps each non-primary
 * index of compareTable that holds a given column to all of that index's columns, resolved against
 * the inherited columns list, so that list must be filled before the call.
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

/**
 * mysql表字段比对修复
 */
public class MysqlDDLValidate extends AbstractDDLValidate {

    /**
     * Built once at class load, so the no-sharding hint and dialect translation are applied a
     * single time. The one bind parameter is the table name, and ordering by ordinal_position
     * keeps the list in table column order.
     */
    private static final String SQL = KSQL.dialect(NoShardingHint.genNoShardingSQL(
            "select column_name,data_type,"
            + "character_maximum_length,numeric_precision,numeric_scale,"
            + "is_nullable,column_default,ordinal_position "
            + "from information_schema.columns "
            + "where table_schema = schema()"
            + " and (table_name=?) order by ordinal_position"));

    //初始化比较表
    public MysqlDDLValidate(DBRoute dbRoute, String compareTable, String toCompareTable) {
        //数据路由key , 比较表 ， 对比表
        super(dbRoute, compareTable, toCompareTable);
    }


    /**
     * The second route receives the drop and add statements of dropAndAddColumn, while the lookups
     * that default to dbRoute keep using the first.
     */
    public MysqlDDLValidate(DBRoute dbRoute, DBRoute shardTableRoute, String compareTable, String toCompareTable) {
        super(dbRoute, shardTableRoute, compareTable, toCompareTable);
    }

    //根据库 表名获取列表
    @Override
    List<Column> queryColumns(String table) {
        // Reads through the instance's dbRoute; the two-argument form lets a caller read the same
        // layout over another route.
        return queryColumns(table, dbRoute);
    }

    @Override
    List<Column> queryColumns(String table, DBRoute curDBRoute) {
        // Sizes are read as strings because information_schema leaves character_maximum_length
        // null for non-string types and numeric_precision null for non-numeric ones.
        List<Column> mysqlRet = DB.query(curDBRoute, SQL, new Object[]{table}, (ResultSet rs) -> {
            List<Column> mysqlQuery = new ArrayList<>(8);
            while(rs.next()) {
                Column mysqlColumn = new Column();
                mysqlColumn.setColumnName(rs.getString("column_name"));
                String dataType = rs.getString("data_type");
                mysqlColumn.setDataType(dataType);
                mysqlColumn.setDataLength(parseLongNullAsZero(rs.getString("character_maximum_length")));
                mysqlColumn.setDataPrecision(parseIntNullAsZero(rs.getString("numeric_precision")));
                mysqlColumn.setDataScale(parseIntNullAsZero(rs.getString("numeric_scale")));
                mysqlColumn.setNullable("YES".equals(rs.getString("is_nullable")));
                // Integer and decimal columns get 0 and varchar a space, whatever the table
                // stores; char keeps the stored default, and any other type leaves the default
                // unset.
                if ("bigint".equals(dataType) || "smallint".equals(dataType)
                        || "int".equals(dataType) || "decimal".equals(dataType)) {
                    mysqlColumn.setDataDefault(0);
                } else if ("varchar".equals(dataType)) {
                    mysqlColumn.setDataDefault(' ');
                } else if ("char".equals(dataType)) {
                    String column_default = rs.getString("column_default");
                    // Example: a stored default of '0' in quotes becomes the character '0', an
                    // empty one becomes a space, and any other text is kept trimmed as read.
                    mysqlColumn.setDataDefault(StringUtils.isEmpty(column_default) ? ' '
                            : ("'0'".equals(column_default.trim()) ? (char) 0x30 : column_default.trim()));
                }
                mysqlColumn.setColumnId(Integer.parseInt(rs.getString("ordinal_position")));
                mysqlQuery.add(mysqlColumn);
            }
            return mysqlQuery;
        });
        return mysqlRet;
    }

    //新增列
    @Override
    void dropAndAddColumn(Set<Column> lackedColumn) {
        StringBuilder mysqlAddSql = new StringBuilder(256);
        // Each column gets its own drop and add statements. Since MySQL commits each DDL statement
        // on its own, columns finished before a failing statement stay changed, and the values of
        // a dropped column are discarded.
        for (Column column : lackedColumn) {
            mysqlAddSql.setLength(0);
            // Example: a non-nullable decimal column fee with precision 18 and scale 4 gives
            // "alter table t add fee decimal(18,4) NOT NULL DEFAULT 0".
            mysqlAddSql.append("alter table ").append(toCompareTable).append(" add ").append(column.getColumnName())
                    .append(' ');
            String dataType = column.getDataType();
            long dataLength = column.getDataLength();
            int dataScale = column.getDataScale();
            int dataPrecision = column.getDataPrecision();
            // Integer types are written without a size; decimal falls to the default branch so it
            // keeps the source's precision and scale.
            switch (dataType) {
                case "date": {
                    mysqlAddSql.append("date");
                    break;
                }
                case "datetime": {
                    mysqlAddSql.append("datetime");
                    break;
                }
                case "bigint":
                case "smallint":
                case "int": {
                    mysqlAddSql.append(dataType);
                    break;
                }
                // The size is taken from the scale first, then the precision, then the length. A
                // varchar of length 50 with no precision gives varchar(50), while text and
                // longtext never get a length even when one was read.
                default: {
                    mysqlAddSql.append(dataType);
                    if (dataScale != 0) {
                        mysqlAddSql.append("(").append(dataPrecision).append(",").append(dataScale).append(")");
                    } else if (dataPrecision != 0) {
                        mysqlAddSql.append("(").append(dataPrecision).append(")");
                    } else if (dataLength != 0L && !dataType.equalsIgnoreCase("longtext")
                            && !dataType.equalsIgnoreCase("text")) {
                        mysqlAddSql.append("(").append(dataLength).append(")");
                    }
                }
            }
            if (!column.isNullable()) {
                mysqlAddSql.append(" NOT NULL");
            }
            if ("bigint".equals(dataType) || "smallint".equals(dataType)
                    || "int".equals(dataType) || "decimal".equals(dataType)) {
                mysqlAddSql.append(" DEFAULT 0");
            } else if ("varchar".equals(dataType)) {
                mysqlAddSql.append(" DEFAULT ' '");
            } else if ("char".equals(dataType)) {
                // Only a char(1) column gets the stored default: the char '0' or a space as a quoted
                // literal, the default text as it was read.
                if (dataLength == 1) {
                    appendCharDefault(mysqlAddSql, column.getDataDefault());
                }
            }
            //先删除列
            dropColumn(toCompareTable, shardTableRoute, column);
            //再新增列
            DB.execute(shardTableRoute, KSQL.dialect(NoShardingHint.genNoShardingSQL(mysqlAddSql.toString())));
        }
    }

    @Override
    Map<String, List<Column>> queryIndexInColumns(Set<Column> columnSet) {
        // Keys are index names and values are that index's columns in seq_in_index order; an empty
        // columnSet gives an empty map.
        Map<String, List<Column>> ret = new HashMap<>(columnSet.size());
        /*返回对应column_name的索引名字*/
        String queryIndexSql = "select index_name from information_schema.statistics where"
                + " table_schema = schema() and table_name=? and column_name = ? and index_name != 'PRIMARY'";
        /*反查索引对应的所有列*/
        String queryColumnExistIndexSql = "select column_name from information_schema.statistics where"
                + " table_schema = schema() and table_name = ? and index_name = ? order by seq_in_index asc";
        for (Column column : columnSet) {
            // Every matching index name is used, so a column that belongs to several indexes is
            // recorded under each of them.
            List<String> indexes = DB.query(dbRoute, KSQL.dialect(NoShardingHint.genNoShardingSQL(queryIndexSql))
                    , new Object[]{compareTable, column.getColumnName()}, rs -> {
                        List<String> indexNames = new ArrayList<>(2);
                        while (rs.next()) {
                            indexNames.add(rs.getString("index_name"));
                        }
                        return indexNames;
                    });
            for (String index : indexes) {
                List<Column> columnList = ret.computeIfAbsent(index, k -> new ArrayList<>(2));
                // An index's columns are fetched only while its entry is still empty, so an index
                // shared by several given columns is queried once. If none of its names matched,
                // the entry stays empty and the next column in that index queries it again.
                if (columnList.isEmpty()) {
                    // This lookup filters on schema, table and index name.
                    List<String> queryColumnName = DB.query(dbRoute
                            , KSQL.dialect(NoShardingHint.genNoShardingSQL(queryColumnExistIndexSql))
                            , new Object[]{compareTable, index}, rs -> {
                                List<String> queryColumn = new ArrayList<>(2);
                                while (rs.next()) {
                                    queryColumn.add(rs.getString("column_name"));
                                }
                                return queryColumn;
                            });
                    List<Column> collectColumn = new ArrayList<>(2);
                    // Names are matched exactly against the inherited columns list and the first
                    // match is taken. A name with no match is skipped, so the list can be shorter
                    // than the index.
                    queryColumnName.forEach(name -> {
                        /*反查索引对应的字段*/
                        for (Column c : columns) {
                            if (name.equals(c.getColumnName())) {
                                collectColumn.add(c);
                                break;
                            }
                        }
                    });
                    columnList.addAll(collectColumn);
                }
            }
        }
        return ret;
    }


}
