// Stand-in of the host platform's class kd.bos.archive.ArchiveManager: the archive engine's state;
// its Elasticsearch archive databases are the host's mc_es_archive rows; a rule's run has ended
// unless one of its tasks is executing, a scheme's while one of its rules' tasks is not finished or
// terminated.
package kd.bos.archive;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.archive.entity.ArchiveDatabaseEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class ArchiveManager implements ArchiveLogable {
    private static final ArchiveManager INSTANCE = new ArchiveManager();

    public static ArchiveManager get() {
        return INSTANCE;
    }

    /** Whether the rule's run has ended: none of its tasks (bos_cbs_archi_task) is executing. */
    public boolean checkConfigEnd(Long configId) {
        return !ORM.create().exists("bos_cbs_archi_task", new QFilter[]{new QFilter("configid", "=", configId),
                new QFilter("taskstatus", "=", ArchiveTaskStatusEnum.EXECUTING.getKey())});
    }

    public List<ArchiveDatabaseEntity> loadESArchiveDatabaseList() {
        List<ArchiveDatabaseEntity> list = new ArrayList<>();
        for (DynamicObject row : Store.load("mc_es_archive", null, "id")) {
            list.add(new ArchiveDatabaseEntity(row.getString("dbname"), row.getString("id")));
        }
        return list;
    }

    /** Whether every task of the scheme's rules has ended (finished or terminated); true for a scheme not saved. */
    public boolean checkScheduleEnd(long schemaId) {
        DynamicObject schema = Store.loadSingle(schemaId, "bos_cbs_archi_schema");
        if (schema == null) {
            return true;
        }
        List<Object> params = new ArrayList<>();
        StringBuilder in = new StringBuilder();
        for (DynamicObject entry : schema.getDynamicObjectCollection("entryentity")) {
            DynamicObject config = entry.getDynamicObject("config");
            if (config != null) {
                in.append(in.length() == 0 ? "?" : ", ?");
                params.add(config.getPkValue());
            }
        }
        if (params.isEmpty()) {
            return true;
        }
        params.add(ArchiveTaskStatusEnum.FINISHED.getKey());
        params.add(ArchiveTaskStatusEnum.TERMINATED.getKey());
        return DB.query(DBRoute.basedata, "SELECT COUNT(*) FROM t_cbs_archi_task WHERE fconfigid IN (" + in + ") AND ftaskstatus NOT IN (?, ?)",
                params.toArray(), rs -> rs.next() && rs.getInt(1) == 0);
    }

    /** Reverse archiving of chosen rows of an entity record (bos_cbs_archi_entity): they go back to the main tables. */
    public void addArchiveReverseTask(long entityRecordId, List<Object> pks) {
        reverse(record(entityRecordId), pks);
    }

    /** Reverse archiving of every archived row of an entity record. */
    public void addArchiveReverseTask(long entityRecordId) {
        reverse(record(entityRecordId), null);
    }

    /** An entity record's entity number, archive route and id. */
    private static DynamicObject record(Object id) {
        return Store.queryRows("bos_cbs_archi_entity", "id, entitynumber, archiveroute", new QFilter[]{new QFilter("id", "=", id)}, null).get(0);
    }

    /**
     * Reverse archiving of the rows that one archive task (a batch) moved, as its run recorded them
     * (t_cbs_archi_task_pk); the task is then marked reversed.
     */
    public void addArchiveReverseTaskByBatchNo(long taskId) {
        DynamicObject task = Store.loadSingle(taskId, "bos_cbs_archi_task");
        if (task == null) {
            throw new IllegalArgumentException("no archive task " + taskId);
        }
        List<DynamicObject> records = Store.queryRows("bos_cbs_archi_entity", "id, entitynumber, archiveroute", new QFilter[]{
                new QFilter("entitynumber", "=", task.getString("entitynumber")), new QFilter("archiveroute", "=", task.getString("archiveroute"))}, null);
        if (records.isEmpty()) {
            throw new IllegalArgumentException("no archived records of " + task.getString("entitynumber") + " in " + task.getString("archiveroute"));
        }
        List<Object> pks = DB.query(DBRoute.basedata, "SELECT fpk FROM t_cbs_archi_task_pk WHERE ftaskid = ?", new Object[]{taskId}, rs -> {
            List<Object> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getObject(1));
            }
            return list;
        });
        reverse(records.get(0), pks);
        DB.update(DBRoute.basedata, "UPDATE t_cbs_archi_task SET freversestatus = '1' WHERE fid = ?", new Object[]{taskId});
    }

    /**
     * Records what an archive task moved, for a reverse by batch: its archive route, not yet
     * reversed, and the primary keys of its pk-map table on the route.
     */
    public void recordArchived(long taskId, String archiveRoute, DBRoute route, String pkmTable) {
        DB.update(DBRoute.basedata, "UPDATE t_cbs_archi_task SET farchiveroute = ?, freversestatus = '0' WHERE fid = ?", new Object[]{archiveRoute, taskId});
        List<Object[]> rows = DB.query(route, "SELECT fid FROM " + pkmTable, rs -> {
            List<Object[]> list = new ArrayList<>();
            while (rs.next()) {
                list.add(new Object[]{taskId, rs.getObject(1)});
            }
            return list;
        });
        DB.executeBatch(DBRoute.basedata, "INSERT INTO t_cbs_archi_task_pk (ftaskid, fpk) VALUES (?, ?)", rows);
    }

    /**
     * Moves archived rows (null: all) of the record's entity from table + suffix of its archive
     * route back to the entity's tables, entry rows alike; then recounts the record.
     */
    private void reverse(DynamicObject record, List<Object> pks) {
        String entity = record.getString("entitynumber");
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DBRoute route = DBRoute.of(type.getDBRouteKey() == null ? DBRoute.basedata.getRouteKey() : type.getDBRouteKey());
        LogicArchiveRoute logic = LogicArchiveRoute.of(record.getString("archiveroute"));
        DBRoute archive = logic.isCurrentArchive() ? route : DBRoute.of(logic.getRealArchiveKey());
        String suffix = logic.getLogicSuffix();
        String pk = type.getPrimaryKey().getAlias();
        String mainArchive = type.getAlias() + suffix;
        List<Object> ids = pks != null ? pks : DB.query(archive, "SELECT " + pk + " FROM " + mainArchive, rs -> {
            List<Object> all = new ArrayList<>();
            while (rs.next()) {
                all.add(rs.getObject(1));
            }
            return all;
        });
        for (Object id : ids) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp && ((EntryProp) p).getItemType().getAlias() != null) {
                    moveBack(archive, route, ((EntryProp) p).getItemType().getAlias(), suffix, "fid", id);
                }
            }
            moveBack(archive, route, type.getAlias(), suffix, pk, id);
        }
        // the reverse task: an unarchive task row, run at once
        DB.execute(DBRoute.basedata, "INSERT INTO t_cbs_archi_task (fid, fentitynumber, farchiveroute, ftasktype, ftaskstatus, ftasknode, "
                + "freversestatus, fcreatetime, fendtime) VALUES (?, ?, ?, ?, ?, ?, '0', ?, ?)", new Object[]{DB.genGlobalLongId(), entity,
                record.getString("archiveroute"), ArchiveTaskTypeEnum.UNARCHIVE.getKey(), ArchiveTaskStatusEnum.FINISHED.getKey(),
                ArchiveTaskNodeEnum.TASKEND.getKey(), new Date(), new Date()});
        int count = DB.query(archive, "SELECT COUNT(*) FROM " + mainArchive, rs -> rs.next() ? rs.getInt(1) : 0);
        DB.update(DBRoute.basedata, "UPDATE t_cbs_archi_entity SET farchivecount = ? WHERE fid = ?", new Object[]{count, record.get("id")});
        log.info("reverse archived " + ids.size() + " rows of " + entity + " from " + archive + ", " + count + " left");
    }

    /** Copies the rows of table + suffix whose column holds id back into table, then deletes them there. */
    private static void moveBack(DBRoute archive, DBRoute route, String table, String suffix, String column, Object id) {
        List<Object[]> rows = new ArrayList<>();
        List<String> columns = DB.query(archive, "SELECT * FROM " + table + suffix + " WHERE " + column + " = ?", new Object[]{id}, rs -> {
            List<String> names = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                names.add(rs.getMetaData().getColumnName(i));
            }
            while (rs.next()) {
                Object[] row = new Object[names.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return names;
        });
        if (!rows.isEmpty()) {
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < columns.size(); i++) {
                marks.append(i == 0 ? "?" : ", ?");
            }
            DB.executeBatch(route, "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (" + marks + ")", rows);
            DB.update(archive, "DELETE FROM " + table + suffix + " WHERE " + column + " = ?", new Object[]{id});
        }
    }
}
