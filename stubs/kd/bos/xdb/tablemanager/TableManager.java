// Stand-in of the host platform's class kd.bos.xdb.tablemanager.TableManager: the sharding tables
// ("<table>$<index>") that exist in the stand-in database.
package kd.bos.xdb.tablemanager;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class TableManager {
    public String[] getShardingTable(String table) {
        List<String> names = DB.query(DBRoute.basedata, "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE LOWER(TABLE_NAME) LIKE ? ORDER BY TABLE_NAME",
                new Object[]{table.toLowerCase() + "$%"}, rs -> {
                    List<String> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getString(1).toLowerCase());
                    }
                    return list;
                });
        return names.toArray(new String[0]);
    }
}
