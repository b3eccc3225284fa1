// Stand-in of the host platform's class kd.bos.xdb.mservice.ShardingMetadataService: the sharding
// tables of an entity that hold rows of a date range ("field$>=", "field$<" parameters).
package kd.bos.xdb.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.standin.Store;
import kd.bos.xdb.XDBConfig;

public class ShardingMetadataService {
    private static final ShardingMetadataService INSTANCE = new ShardingMetadataService();

    public static ShardingMetadataService getInstance() {
        return INSTANCE;
    }

    public List<String> getShardingTableName(String entityNumber, Map<String, Object> params) {
        DynamicObjectType type = Store.type(entityNumber);
        StringBuilder where = new StringBuilder();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> p : params.entrySet()) {
            String[] fieldAndOp = p.getKey().split("\\$");
            where.append(where.length() == 0 ? " WHERE " : " AND ").append(Store.column(type, fieldAndOp[0]))
                    .append(' ').append(fieldAndOp[1]).append(" ?");
            values.add(p.getValue());
        }
        List<String> tables = new ArrayList<>();
        for (String table : XDBConfig.getTableManager().getShardingTable(type.getAlias())) {
            if (DB.query(DBRoute.basedata, "SELECT COUNT(*) FROM \"" + table.toUpperCase() + "\"" + where, values.toArray(),
                    rs -> rs.next() && rs.getLong(1) > 0)) {
                tables.add(table);
            }
        }
        return tables;
    }
}
