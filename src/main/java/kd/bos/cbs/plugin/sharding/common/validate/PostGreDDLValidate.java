/*
 * Compares and repairs the column definitions of a PostgreSQL table against another table.
 * queryColumns reads information_schema.columns and renames two types to short forms, varchar and
 * timestamp, which dropAndAddColumn understands when it builds DDL. dropAndAddColumn creates one
 * ALTER TABLE ... ADD per column for toCompareTable and runs it through shardTableRoute after
 * dropColumn has removed any same-named column. dropColumn is overridden to look the column up in
 * information_schema and drop it only when found. queryIndexInColumns reads pg_class, pg_index and
 * pg_attribute to map each index holding a given column to its columns from the inherited columns
 * list.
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
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;

public class PostGreDDLValidate extends AbstractDDLValidate {

    /**
     * Built once with the hint and dialect applied. The only parameter is the table name, and
     * ordering by ordinal_position keeps table order.
     */
    private static final String SQL = KSQL.dialect(NoShardingHint.genNoShardingSQL(
        "select column_name,data_type,"
            + "character_maximum_length,numeric_precision,numeric_scale,"
            + "is_nullable,column_default,ordinal_position "
            + "from information_schema.columns where"
            + " table_name=? order by ordinal_position"));

    /**
     * Used as written rather than through KSQL.dialect. It yields a row only when the named column
     * exists on the named table.
     */
    private static final String SQL_EXIST = "SELECT 1 FROM information_schema.columns WHERE (table_name = ? AND column_name = ?)";


    /**
     * Only the comparison route and the two table names are given here; the form below also sets
     * shardTableRoute.
     */
    public PostGreDDLValidate(DBRoute dbRoute, String compareTable, String toCompareTable) {
        super(dbRoute, compareTable, toCompareTable);
    }

    public PostGreDDLValidate(DBRoute dbRoute, DBRoute shardTableRoute, String compareTable, String toCompareTable) {
        super(dbRoute, shardTableRoute, compareTable, toCompareTable);
    }


    @Override
    List<Column> queryColumns(String table) {
        // Reads through the instance's dbRoute; the two-argument form reads the same layout over
        // another route.
        return queryColumns(table, dbRoute);
    }

    @Override
    List<Column> queryColumns(String table, DBRoute curDBRoute) {
        List<Column> pgRet = DB.query(curDBRoute, SQL, new Object[] {table}, (ResultSet rs) -> {
            List<Column> pgQuery = new ArrayList<>(8);
            while(rs.next()) {
                Column pgColumn = new Column();
                pgColumn.setColumnName(rs.getString("column_name"));
                String dataType = rs.getString("data_type");
                // The data type is set inside the branches below, and every branch sets it, so no
                // column is left without a type.
                pgColumn.setDataLength(parseLongNullAsZero(rs.getString("character_maximum_length")));
                pgColumn.setDataPrecision(parseIntNullAsZero(rs.getString("numeric_precision")));
                pgColumn.setDataScale(parseIntNullAsZero(rs.getString("numeric_scale")));
                pgColumn.setNullable("YES".equals(rs.getString("is_nullable")));
                // Integer and numeric types get 0 and character varying a space, whatever the
                // table stores; character keeps the stored default, and other types get none.
                if ("bigint".equals(dataType)  || "numeric".equals(dataType)
                    || "integer".equals(dataType) || "smallint".equals(dataType)) {
                    pgColumn.setDataType(dataType);
                    pgColumn.setDataDefault(0);
                } else if ("character varying".equals(dataType)) {
                    // Stored as varchar, the name dropAndAddColumn matches for its space default,
                    // so a varchar of length 50 is written back as varchar(50).
                    pgColumn.setDataType("varchar");
                    pgColumn.setDataDefault(' ');
                } else if ("character".equals(dataType)) {
                    pgColumn.setDataType("character");
                    //character 有条件的生成，数据库中有元素的按数据库存的
                    String column_default = rs.getString("column_default");
                    column_default = column_default == null ? "" : column_default.trim();
                    // The default is cut after its last quote. Example: "' '::bpchar" gives "' '",
                    // which becomes a space, while "'0'::bpchar" gives "'0'", which is kept as
                    // that quoted string. A default with no quote, such as a null read as empty,
                    // falls to the else branch.
                    int lastIndexOf = column_default.lastIndexOf("'");
                    if (lastIndexOf != -1) {
                        String defaultValue = column_default.substring(0, lastIndexOf + 1);
                        pgColumn.setDataDefault("' '".equals(defaultValue) ? ' ' : defaultValue);
                    } else {
                        pgColumn.setDataDefault("'0'::bpchar".equals(column_default) ? '0' : ' ');
                    }
                } else if ("timestamp without time zone".equals(dataType)) {
                    // Shortened to timestamp, which dropAndAddColumn expands again. A timestamp
                    // with time zone falls to the last branch and keeps its full name.
                    pgColumn.setDataType("timestamp");
                } else {
                    pgColumn.setDataType(dataType);
                }
                pgColumn.setColumnId(Integer.parseInt(rs.getString("ordinal_position")));
                pgQuery.add(pgColumn);
            }
            return pgQuery;
        });
        return pgRet;
    }

    @Override
    void dropAndAddColumn(Set<Column> lackedColumn) {
        // One buffer serves every column and is cleared before each statement is built.
        StringBuilder pgAddSql = new StringBuilder(256);
        for(Column column : lackedColumn) {
            //清空上一列拼接的SQL
            pgAddSql.setLength(0);
            pgAddSql.append("alter table ").append(toCompareTable).append(" add ").append(column.getColumnName())
                    .append(' ');
            String dataType = column.getDataType();
            long dataLength = column.getDataLength();
            int dataScale = column.getDataScale();
            int dataPrecision = column.getDataPrecision();
            /*不同的字段类型需要进行处理*/
            switch (dataType) {
                // Written back in full as timestamp without time zone; the fractional-second
                // precision is not read, so it is not carried over.
                case "timestamp":{
                    pgAddSql.append("timestamp without time zone");
                    break;
                }
                // Integer, floating-point and numeric types are written without a size, so numeric
                // comes back unconstrained.
                case "double precision":
                case "real":
                case "bigint":
                case "numeric":
                case "integer":
                case "smallint":
                    pgAddSql.append(dataType);
                    break;
                default:
                    // Example: a varchar of length 50 gives varchar(50), and a character of length
                    // 1 gives character(1). Types such as date read no sizes and get none.
                    pgAddSql.append(dataType);
                    //设置精确度
                    if (dataScale != 0) {
                        pgAddSql.append("(").append(dataPrecision).append(",").append(dataScale).append(")");
                    } else if (dataPrecision != 0) {
                        pgAddSql.append("(").append(dataPrecision).append(")");
                    } else if (dataLength != 0L) {
                        pgAddSql.append("(").append(dataLength).append(")");
                    }
                    break;
            }
            /*非空属性*/
            if (!column.isNullable()) {
                // PostgreSQL accepts NOT NULL before DEFAULT, since both are column constraints.
                // Double precision, real, timestamp and other types get no default below.
                pgAddSql.append(" NOT NULL");
            }
            /*不同的字段类型进行DEFAULT的设置*/
            if ("bigint".equals(dataType)  || "numeric".equals(dataType)
                    || "integer".equals(dataType) || "smallint".equals(dataType)) {
                pgAddSql.append(" DEFAULT 0");
            } else if ("varchar".equals(dataType)) {
                pgAddSql.append(" DEFAULT ' '");
            } else if ("character".equals(dataType)) {
                // Only character(1) receives the stored default; longer character columns get
                // none.
                if (dataLength == 1) {
                    appendCharDefault(pgAddSql, column.getDataDefault());
                }
            }
            // Because of the override below, the drop is skipped when the column does not exist,
            // so a missing column is simply added. An existing column is removed together with its
            // values.
            dropColumn(toCompareTable,shardTableRoute,column);
            DB.execute(shardTableRoute, KSQL.dialect(NoShardingHint.genNoShardingSQL(pgAddSql.toString())) );
        }
    }

    @Override
    Map<String, List<Column>> queryIndexInColumns(Set<Column> columnSet) {
        // Keys are index names and values are that index's columns. An empty columnSet gives an
        // empty map.
        Map<String, List<Column>> pgRet = new HashMap<>(columnSet.size());
        // Every index name found is used for a column, and the primary key index is not excluded.
        String pgQueryIndexSql = "select i.relname as index_name from pg_class t, pg_class i, pg_index ix, pg_attribute a where t.oid = ix.indrelid and i.oid = ix.indexrelid and a.attrelid = t.oid and a.attnum = ANY(ix.indkey) and t.relkind = 'r' and t.relname = ? and a.attname = ? order by t.relname, i.relname";
        // Both ORDER BY keys are fixed by the filter, so the order of the returned names is left
        // to the database rather than the index key order.
        String pgQueryColumnExistIndexSql = "select a.attname as column_name from pg_class t, pg_class i, pg_index ix, pg_attribute a where t.oid = ix.indrelid and i.oid = ix.indexrelid and a.attrelid = t.oid and a.attnum = ANY(ix.indkey) and t.relkind = 'r' and t.relname = ? and i.relname = ? order by t.relname, i.relname;";
        for (Column column : columnSet) {
            List<String> pgIndexes = DB.query(dbRoute, KSQL.dialect(NoShardingHint.genNoShardingSQL(pgQueryIndexSql))
                    , new Object[]{compareTable, column.getColumnName()}, rs ->  {
                        List<String> indexNames = new ArrayList<>(2);
                        while (rs.next()) {
                            indexNames.add(rs.getString("index_name"));
                        }
                        return indexNames;
                    });
            for (String pgIndex : pgIndexes) {
                List<Column> pgColumnList = pgRet.computeIfAbsent(pgIndex, k -> new ArrayList<>(2));
                // An index's columns are fetched only while its entry is empty, so an index shared
                // by several given columns is read once. An entry left empty because no name
                // matched is read again.
                if (pgColumnList.isEmpty() ) {
                    List<String> pgQueryColumnName =  DB.query(dbRoute
                            , KSQL.dialect(NoShardingHint.genNoShardingSQL(pgQueryColumnExistIndexSql))
                            , new Object[]{compareTable, pgIndex},
                            rs -> {
                                List<String> queryColumn = new ArrayList<>(2);
                                while(rs.next()) {
                                    queryColumn.add(rs.getString("column_name"));
                                }
                                return queryColumn;
                            });
                    List<Column> pgCollectColumn = new ArrayList<>(2);
                    // Names are matched exactly against the inherited columns list, and the first
                    // match is taken. Names with no match are skipped.
                    pgQueryColumnName.forEach(name -> {
                        for (Column c : columns) {
                            if (name.equals(c.getColumnName())) {
                                pgCollectColumn.add(c);
                                break;
                            }
                        }
                    });
                    pgColumnList.addAll(pgCollectColumn);
                }
            }
        }
        return pgRet;
    }

    @Override
    protected void dropColumn(String table, Column column) {
        // Uses the instance's dbRoute and the same existence check as the route-taking form.
        dropColumn(table, dbRoute, column);
    }

    @Override
    protected void dropColumn(String table, DBRoute curDBRoute, Column column) {
        //PG删除列前需要判断该表该字段是否存在
        boolean isExisted = DB.query(curDBRoute, SQL_EXIST, new Object[]{table, column.getColumnName()}, (ResultSet resultSet) -> {
            if(resultSet.next()) {
                return true;
            }
            return false;
        });
        // PostgreSQL raises an error when asked to drop a column that does not exist, so the drop
        // runs only after the lookup has found the column.
        if (isExisted) {
            DB.execute(curDBRoute,
                "alter table " + table + " drop column "
                    + column.getColumnName());
        }
    }



}
