// Stand-in of the host platform's class kd.bos.bdsync.BDSyncImpl: copies an entity's tables from its
// own database to a business database, row by row over JDBC, and compares and repairs them there.
// A sync's state is its config's snapshot (t_dts_syncconfigsnapshot): none yet means RUNNING.
package kd.bos.bdsync;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.dts.log.DtsStatusQuery;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;
import kd.bos.orm.datasync.agent.TableInfo;
import kd.bos.standin.Journal;

public class BDSyncImpl implements BDSync {
    public static final String BUSINESS_TYPE = "basetablebroadcast";
    public static final String DESTINATION_TYPE = "businessdb";

    @Override
    public DBSyncStatusMsg getBDSyncStatusMsg(String entityNumber, DBRoute targetRoute) {
        Long configId = configId(entityNumber, targetRoute.getRouteKey());
        if (configId == null) {
            return null;
        }
        String[] snapshot = DtsSnapConfigDao.instance.getStatus(configId);
        if (snapshot == null) {
            return new DBSyncStatusMsg(BDSyncStatusType.RUNNING, "");
        }
        return new DBSyncStatusMsg(BDSyncStatusType.valueOf(snapshot[0]), snapshot[1]);
    }

    /** The id of the entity's broadcast config to the route, or null. */
    private static Long configId(String entityNumber, String route) {
        return DB.query(DBRoute.basedata, "SELECT FID, FREGION FROM T_DTS_DATASYNCCONFIG WHERE FENTITYNUMBER = ? AND FBUSINESSTYPE = ?"
                + " AND FDESTINATIONTYPE = ?", new Object[]{entityNumber, BUSINESS_TYPE, DESTINATION_TYPE}, rs -> {
                    while (rs.next()) {
                        for (String region : String.valueOf(rs.getString(2)).split(",")) {
                            if (region.trim().equals(route)) {
                                return rs.getLong(1);
                            }
                        }
                    }
                    return null;
                });
    }

    @Override
    public BDSyncCheckMsg check(String entityNumber, DBRoute targetRoute) {
        DBRoute source = sourceRoute(entityNumber);
        List<ErrorRowInfo> errors = new ArrayList<>();
        for (TableInfo t : DataSyncConfigCache.get().getEntityTableInfos(entityNumber)) {
            Map<String, String> src = rowsByRelation(source, t);
            Map<String, String> tgt = DB.exitsTable(targetRoute, t.getTableName()) ? rowsByRelation(targetRoute, t) : new TreeMap<>();
            Map<String, String> all = new TreeMap<>(src);
            all.putAll(tgt);
            for (String value : all.keySet()) {
                if (!Objects.equals(src.get(value), tgt.get(value))) {
                    errors.add(new ErrorRowInfo(t.getTableName(), t.getRelationField(), value, String.valueOf(src.get(value)),
                            String.valueOf(tgt.get(value))));
                }
            }
        }
        return new BDSyncCheckMsg(errors);
    }

    @Override
    public void repairErrorRow(String entityNumber, DBRoute targetRoute, List<ErrorRowInfo> errorRows) {
        DBRoute source = sourceRoute(entityNumber);
        for (ErrorRowInfo e : errorRows) {
            copy(source, targetRoute, new TableInfo(e.getTableName(), e.getRelationFieldName()), e.getRelationFieldValue());
        }
        Journal.add("bdsync repaired " + errorRows.size() + " rows of " + entityNumber + " on " + targetRoute);
    }

    @Override
    public void reSync(String entityNumber, DBRoute targetRoute) {
        Long configId = configId(entityNumber, targetRoute.getRouteKey());
        if (configId == null) {
            return;
        }
        DtsSnapConfigDao.instance.deleteSnapshot(configId);
        sync(configId, entityNumber, targetRoute);
    }

    /** Copies every table of the entity to the route; the config's snapshot and the sync log record the outcome. */
    public static void sync(long configId, String entityNumber, DBRoute targetRoute) {
        int count = 0;
        try {
            for (TableInfo t : DataSyncConfigCache.get().getEntityTableInfos(entityNumber)) {
                count += copy(sourceRoute(entityNumber), targetRoute, t, null);
            }
            DtsSnapConfigDao.instance.saveSnapshot(configId, BDSyncStatusType.SUCCESS.name(), "");
            DtsStatusQuery.get().log(entityNumber, BUSINESS_TYPE, DESTINATION_TYPE, targetRoute.getRouteKey(), "success", count, null);
        } catch (RuntimeException e) {
            DtsSnapConfigDao.instance.saveSnapshot(configId, BDSyncStatusType.FAILED.name(), e.getMessage());
            DtsStatusQuery.get().log(entityNumber, BUSINESS_TYPE, DESTINATION_TYPE, targetRoute.getRouteKey(), "failed", count, e.getMessage());
        }
        Journal.add("bdsync " + entityNumber + " to " + targetRoute + ": " + count + " rows");
    }

    private static DBRoute sourceRoute(String entityNumber) {
        return DBRoute.of(EntityMetadataCache.getDataEntityType(entityNumber).getDBRouteKey());
    }

    /** The table's rows on the route, grouped by the relation field's value, each group as text. */
    private static Map<String, String> rowsByRelation(DBRoute route, TableInfo t) {
        return DB.query(route, "SELECT * FROM " + t.getTableName() + " ORDER BY 1", rs -> {
            Map<String, String> groups = new TreeMap<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getString(i));
                }
                String key = String.valueOf(row.get(t.getRelationField().toLowerCase()));
                groups.merge(key, row.toString(), (a, b) -> a + "; " + b);
            }
            return groups;
        });
    }

    /** Copies the table's rows (of one relation value, or all) from source to target, creating the table there. */
    private static int copy(DBRoute source, DBRoute target, TableInfo t, Object relationValue) {
        String table = t.getTableName();
        if (!DB.exitsTable(target, table)) {
            DB.execute(target, "CREATE TABLE " + table + " (" + columnDefinitions(source, table) + ")");
        }
        String where = relationValue == null ? "" : " WHERE " + t.getRelationField() + " = ?";
        Object[] params = relationValue == null ? null : new Object[]{relationValue};
        List<Object[]> rows = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        DB.query(source, "SELECT * FROM " + table + where, params, rs -> {
            int n = rs.getMetaData().getColumnCount();
            for (int i = 1; i <= n; i++) {
                columns.add(rs.getMetaData().getColumnLabel(i));
            }
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    Object v = rs.getObject(i + 1);
                    row[i] = v instanceof java.sql.Clob ? rs.getString(i + 1) : v instanceof java.sql.Blob ? rs.getBytes(i + 1) : v;
                }
                rows.add(row);
            }
            return null;
        });
        DB.execute(target, "DELETE FROM " + table + where, params);
        if (!rows.isEmpty()) {
            DB.executeBatch(target, "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
                    + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")", rows);
        }
        return rows.size();
    }

    private static String columnDefinitions(DBRoute source, String table) {
        return DB.query(source, "SELECT COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE"
                + " FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME) = UPPER(?) ORDER BY ORDINAL_POSITION", new Object[]{table}, rs -> {
                    StringBuilder cols = new StringBuilder();
                    while (rs.next()) {
                        String type = rs.getString(2);
                        if (type.startsWith("CHARACTER") && !type.contains("LARGE")) {
                            type += "(" + rs.getLong(3) + ")";
                        } else if (type.equals("DECIMAL") || type.equals("NUMERIC")) {
                            type += "(" + rs.getInt(4) + "," + rs.getInt(5) + ")";
                        }
                        cols.append(cols.length() == 0 ? "" : ", ").append(rs.getString(1)).append(' ').append(type);
                    }
                    return cols.toString();
                });
    }
}
