// Stand-in of the host platform's class kd.bos.orm.datasync.agent.RelationTablesCache: the relation
// tables configured for an entity (T_DTS_TABLE_CONFIG and its entry), cached by entity.
package kd.bos.orm.datasync.agent;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class RelationTablesCache {
    private static final RelationTablesCache INSTANCE = new RelationTablesCache();
    private final Map<String, Set<TableInfo>> tables = new ConcurrentHashMap<>();

    public static RelationTablesCache get() {
        return INSTANCE;
    }

    /** The configured tables of the entity, empty when it has none. */
    public Set<TableInfo> getRelationTables(String entityNumber) {
        return tables.computeIfAbsent(entityNumber, e -> DB.query(DBRoute.basedata, "SELECT e.FRELATIONTABLE, e.FRELATIONFIELD FROM T_DTS_TABLE_CONFIG h"
                + " JOIN T_DTS_TABLE_CONFIG_ENTRY e ON e.FID = h.FID WHERE h.FENTITYNUMBER = ? ORDER BY e.FSEQ", new Object[]{e}, rs -> {
                    Set<TableInfo> set = new LinkedHashSet<>();
                    while (rs.next()) {
                        set.add(new TableInfo(rs.getString(1), rs.getString(2)));
                    }
                    return set;
                }));
    }

    public void reloadRelationTableConfig(String entityNumber) {
        tables.remove(entityNumber);
    }

    /** Stores the entity's default tables as its default rows (type 1), keeping the manual ones, and reloads them. */
    public void flushRelationTables(String entityNumber) {
        Long fid = DB.query(DBRoute.basedata, "SELECT FID FROM T_DTS_TABLE_CONFIG WHERE FENTITYNUMBER = ?", new Object[]{entityNumber},
                rs -> rs.next() ? rs.getLong(1) : null);
        if (fid == null) {
            fid = DB.genLongId("T_DTS_TABLE_CONFIG");
            DB.execute(DBRoute.basedata, "INSERT INTO T_DTS_TABLE_CONFIG(FID, FENTITYNUMBER) VALUES(?, ?)", new Object[]{fid, entityNumber});
        }
        DB.execute(DBRoute.basedata, "DELETE FROM T_DTS_TABLE_CONFIG_ENTRY WHERE FID = ? AND FCONFIGTYPE = '1'", new Object[]{fid});
        int seq = DB.query(DBRoute.basedata, "SELECT COALESCE(MAX(FSEQ), 0) FROM T_DTS_TABLE_CONFIG_ENTRY WHERE FID = ?", new Object[]{fid},
                rs -> rs.next() ? rs.getInt(1) : 0);
        for (TableInfo t : DataSyncConfigCache.get().getDefaultTableInfosForPlugin(entityNumber)) {
            DB.execute(DBRoute.basedata, "INSERT INTO T_DTS_TABLE_CONFIG_ENTRY(FID, FENTRYID, FSEQ, FRELATIONTABLE, FRELATIONFIELD, FCONFIGTYPE)"
                    + " VALUES(?, ?, ?, ?, ?, '1')", new Object[]{fid, DB.genLongId("T_DTS_TABLE_CONFIG_ENTRY"), ++seq, t.getTableName(), t.getRelationField()});
        }
        reloadRelationTableConfig(entityNumber);
    }
}
