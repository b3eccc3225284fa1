// Stand-in of the host platform's class kd.bos.xdb.tablemanager.TableManager: the sharding tables
// ("<table>$<index>") that exist in the stand-in database, by index, and new ones.
package kd.bos.xdb.tablemanager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.MetaFactory;

public class TableManager {
    public String[] getShardingTable(String table) {
        List<String> names = DB.query(DBRoute.basedata, "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE LOWER(TABLE_NAME) LIKE ? ORDER BY TABLE_NAME",
                new Object[]{table.toLowerCase() + "$%"}, rs -> {
                    List<String> list = new ArrayList<>();
                    while (rs.next()) {
                        if (TableName.of(rs.getString(1)).isDataTable()) {
                            list.add(rs.getString(1).toLowerCase());
                        }
                    }
                    return list;
                });
        names.sort(Comparator.comparingLong(t -> TableName.of(t).getShardingIndex()));
        return names.toArray(new String[0]);
    }

    /** Creates the shard of this index with the columns of the table's prototype, unless it exists. */
    public String createShard(String table, long index) {
        String shard = TableName.shardName(table, index);
        StringBuilder ddl = new StringBuilder();
        for (Column c : MetaFactory.getMeta().queryColumns(TableName.of(table).getPrototypeTable())) {
            ddl.append(ddl.length() == 0 ? "" : ", ").append(c.toDDL());
        }
        DB.execute(DBRoute.basedata, "CREATE TABLE IF NOT EXISTS " + shard + " (" + ddl + ")");
        return shard;
    }
}
