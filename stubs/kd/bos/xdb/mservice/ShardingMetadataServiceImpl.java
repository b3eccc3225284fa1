// Stand-in of the host platform's class kd.bos.xdb.mservice.ShardingMetadataServiceImpl: a node's
// service that tells how its engine holds sharded tables; called on a node by its address.
package kd.bos.xdb.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.entity.ShardRuntimeConfigEntity;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableName;

public class ShardingMetadataServiceImpl {
    /** The map strategy's keys of a table with their shard indexes. */
    public ConcurrentMap<String, Long> getShardingMapTables(String table) {
        String mapTable = TableName.of(table).getMapTable();
        ConcurrentMap<String, Long> map = new ConcurrentHashMap<>();
        if (DB.exitsTable(DBRoute.basedata, mapTable)) {
            DB.query(DBRoute.basedata, NoShardingHint.genNoShardingSQL("SELECT fkey, findex FROM " + mapTable), rs -> {
                while (rs.next()) {
                    map.put(rs.getString(1), rs.getLong(2));
                }
                return map;
            });
        }
        return map;
    }

    /** How the engine holds each of these tables. */
    public List<ShardRuntimeConfigEntity> getRuntimeConfigEntities(List<String> tables) {
        List<ShardRuntimeConfigEntity> list = new ArrayList<>();
        for (String table : tables) {
            ShardingConfig c = XDBConfig.getShardingConfigProvider().all().get(table.toLowerCase());
            ShardingConfig main = c instanceof ChildrenTableConfig ? ((ChildrenTableConfig) c).getParent() : c;
            list.add(new ShardRuntimeConfigEntity(table, main == null ? "" : String.join(",", main.getShardingColumns()),
                    c instanceof ChildrenTableConfig ? 1 : 0, XDBConfig.getTableManager().getShardingTable(table).length > 0));
        }
        return list;
    }
}
