// Part of the stand-in of the host's archive engine: a background worker that runs the unexecuted archive
// tasks (every half second, or when woken), each under its entity's lock: the rule's primary keys into
// the pk-map table, the tables' structure in the archive database, the rows copied there (archive, sync)
// and deleted here (archive, clean); then the entity's count, the cross info, what an archive moved (for
// a reverse by batch), the log and the status,
// finished, or failed at the step it had reached.
package kd.bos.archive.task;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveManager;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.repository.ArchiveSubTaskRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.BaseConfiguration;
import kd.bos.archive.task.config.ConfigurationFactory;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;
import kd.bos.dlock.DLock;
import kd.bos.standin.Database;
import kd.bos.standin.Store;

public final class ArchiveTaskExecutor implements ArchiveLogable {
    private static ArchiveTaskExecutor instance;
    private final Object signal = new Object();

    private ArchiveTaskExecutor() {
    }

    public static synchronized ArchiveTaskExecutor get() {
        if (instance == null) {
            instance = new ArchiveTaskExecutor();
            Thread worker = new Thread(instance::loop, "archive-task-executor");
            worker.setDaemon(true);
            worker.start();
        }
        return instance;
    }

    public void wakeUp() {
        synchronized (signal) {
            signal.notifyAll();
        }
    }

    private void loop() {
        while (true) {
            try {
                for (long id : unexecuted()) {
                    runLocked(ArchiveTaskRepository.get().loadTask(id));
                }
                synchronized (signal) {
                    signal.wait(500L);
                }
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                log.error("archive task executor", e);
            }
        }
    }

    private static List<Long> unexecuted() {
        return DB.query(DBRoute.basedata, "SELECT fid FROM t_cbs_archi_task WHERE ftaskstatus = ? ORDER BY fcreatetime, fid",
                new Object[]{ArchiveTaskStatusEnum.UNEXECUTED.getKey()}, rs -> {
                    List<Long> ids = new ArrayList<>();
                    while (rs.next()) {
                        ids.add(rs.getLong(1));
                    }
                    return ids;
                });
    }

    /** Runs a task while holding its entity's lock; a task whose entity is locked waits for the next round. */
    private void runLocked(ArchiveTaskEntity task) {
        DLock lock = DLock.create(ArchiveService.getArchiveTaskLockKey(RequestContext.getOrCreate().getAccountId(), task.getEntitynumber()));
        if (!lock.tryLock()) {
            return;
        }
        try {
            run(task);
        } finally {
            lock.unlock();
        }
    }

    void run(ArchiveTaskEntity task) {
        ArchiveTaskRepository tasks = ArchiveTaskRepository.get();
        long id = task.getId();
        if (tasks.setNextTaskstatus(id, ArchiveTaskStatusEnum.UNEXECUTED, ArchiveTaskStatusEnum.EXECUTING) == 0) {
            return;
        }
        String entity = task.getEntitynumber();
        ArchiveLogPublish.get().publishLog(id, entity, "任务开始执行。", "ArchiveStart");
        try {
            step(id, ArchiveTaskNodeEnum.TASKSTART);
            BaseConfiguration config = ConfigurationFactory.createConfig(task);
            String pkm = ArchiveName.of(config.getMainTable()).getArchivePkmTable(config.getConfigEntity().getSuffix());
            step(id, ArchiveTaskNodeEnum.PKINSERT);
            long rows = insertPks(config, pkm);
            long splitId = ArchiveSplitTaskRepository.get().insertSplitTask(id, rows);
            List<String> tables = new ArrayList<>(config.getEntryTables());
            tables.add(config.getMainTable());
            ArchiveTaskTypeEnum type = task.getTasktype();
            if (type != ArchiveTaskTypeEnum.DATACLEAN) {
                step(id, ArchiveTaskNodeEnum.TBSTRUCTCHK);
                for (String table : tables) {
                    TableManager.get().copyStructure(config.getFromRoute(), config.getArchiveRoute(), table);
                }
                step(id, ArchiveTaskNodeEnum.DATAMOVE);
                for (String table : tables) {
                    copyRows(config, table, pkm);
                    ArchiveSubTaskRepository.get().insertSubTask(splitId, table, ArchiveTaskStatusEnum.FINISHED);
                }
            }
            if (type != ArchiveTaskTypeEnum.DATASYNC) {
                step(id, ArchiveTaskNodeEnum.DATADELETE);
                for (String table : tables) {
                    deleteRows(config, table, pkm);
                }
            }
            step(id, ArchiveTaskNodeEnum.TASKEND);
            String route = config.getArchiveRoute() == null ? null : config.getArchiveRoute().getRouteKey();
            if (route != null) {
                addCount(entity, route, rows);
            }
            DB.execute(DBRoute.basedata, "INSERT INTO t_cbs_archi_cross_info (fid, ftaskid, fentitynumber, farchiveroute, ftasktype, fcleanstatus, "
                    + "frowcount, fcreatetime) VALUES (?, ?, ?, ?, ?, '0', ?, ?)", new Object[]{DB.genGlobalLongId(), id, entity, route, type.getKey(), rows, new Date()});
            if (type == ArchiveTaskTypeEnum.ARCHIVE) {
                ArchiveManager.get().recordArchived(id, route, config.getFromRoute(), pkm);
            }
            TableManager.get().dropTable(config.getFromRoute(), pkm);
            ArchiveSplitTaskRepository.get().setSplitTaskStatus(id, ArchiveTaskStatusEnum.FINISHED);
            tasks.setNextTaskstatus(id, ArchiveTaskStatusEnum.EXECUTING, ArchiveTaskStatusEnum.FINISHED);
            ArchiveLogPublish.get().publishLog(id, entity, "任务执行完成，共处理" + rows + "条数据。", "ArchiveEnd");
        } catch (Exception e) {
            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            ArchiveSplitTaskRepository.get().setSplitTaskStatus(id, ArchiveTaskStatusEnum.FAILED);
            tasks.setTaskFailed(id, message);
            ArchiveLogPublish.get().publishLog(id, entity, "任务执行失败：" + message, "ArchiveError");
        }
    }

    private static void step(long id, ArchiveTaskNodeEnum node) {
        ArchiveTaskRepository.get().setTasknode(id, node);
    }

    private static String pkColumn(BaseConfiguration config) {
        return config.getEntityType().getPrimaryKey().getAlias();
    }

    /** The primary keys of the rows the rule's condition selects, in a fresh pk-map table; their count. */
    private static long insertPks(BaseConfiguration config, String pkm) throws SQLException {
        String pk = pkColumn(config);
        List<Object> params = new ArrayList<>();
        String where = config.getConfigEntity().getCondition() == null ? ""
                : Store.where(config.getEntityType(), new kd.bos.orm.query.QFilter[]{config.getConfigEntity().getCondition()}, params);
        try (Connection conn = TableManager.get().open(config.getFromRoute())) {
            conn.createStatement().execute("DROP TABLE IF EXISTS " + pkm);
            conn.createStatement().execute("CREATE TABLE " + pkm + " AS SELECT " + pk + " AS fid FROM " + config.getMainTable() + " WHERE 1 = 0");
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + pkm + " (fid) SELECT " + pk + " FROM " + config.getMainTable() + where)) {
                Database.bindParams(ps, params.toArray());
                return ps.executeUpdate();
            }
        }
    }

    private static String keyColumn(BaseConfiguration config, String table) {
        return table.equals(config.getMainTable()) ? pkColumn(config) : "fentryid";
    }

    private static String linkColumn(BaseConfiguration config, String table) {
        return table.equals(config.getMainTable()) ? pkColumn(config) : "fid";
    }

    private static void copyRows(BaseConfiguration config, String table, String pkm) throws SQLException {
        try (Connection from = TableManager.get().open(config.getFromRoute()); Connection to = TableManager.get().open(config.getArchiveRoute());
             ResultSet rs = from.createStatement().executeQuery("SELECT * FROM " + table + " WHERE " + linkColumn(config, table)
                     + " IN (SELECT fid FROM " + pkm + ")")) {
            int n = rs.getMetaData().getColumnCount();
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < n; i++) {
                marks.append(i == 0 ? "?" : ", ?");
            }
            try (PreparedStatement ps = to.prepareStatement("MERGE INTO " + table + " KEY (" + keyColumn(config, table) + ") VALUES (" + marks + ")")) {
                while (rs.next()) {
                    for (int i = 1; i <= n; i++) {
                        ps.setObject(i, rs.getObject(i));
                    }
                    ps.executeUpdate();
                }
            }
        }
    }

    private static void deleteRows(BaseConfiguration config, String table, String pkm) throws SQLException {
        try (Connection conn = TableManager.get().open(config.getFromRoute())) {
            conn.createStatement().executeUpdate("DELETE FROM " + table + " WHERE " + linkColumn(config, table) + " IN (SELECT fid FROM " + pkm + ")");
        }
    }

    /** Adds the rows moved to the entity's count of its archive route (bos_cbs_archi_entity). */
    private static void addCount(String entity, String route, long rows) {
        int updated = DB.update(DBRoute.basedata, "UPDATE t_cbs_archi_entity SET farchivecount = farchivecount + ? WHERE fentitynumber = ? AND farchiveroute = ?",
                new Object[]{rows, entity, route});
        if (updated == 0) {
            DB.execute(DBRoute.basedata, "INSERT INTO t_cbs_archi_entity (fid, fentitynumber, farchiveroute, farchivecount, fdatabase_type) "
                    + "VALUES (?, ?, ?, ?, 'db')", new Object[]{DB.genGlobalLongId(), entity, route, rows});
        }
    }
}
