// Part of the stand-in host: the sharding engine's task executor for fast index moves and sharding
// archives, which the launcher's "tasks" runs once. A run takes the task lock of an UNEXECUTED task's
// entity and, once the cluster confirmed the table's read/write notice, runs it at the data node: a
// progress row, a split task and an intermediate table for each sharding table; the next run
// finishes it (the data moved, the cluster unlocked, SUCCESS and the end states of its configs).
// While a node is silent the task is marked TIMEOUT. A task paused or terminated frees its lock.
package kd.bos.standin;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.db.sharding.tablerw.DBTableRWNotifier;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.enums.ShardArchiStatusEnum;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.enums.ShardFastIndexStatusEnum;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.enums.ShardTaskWarningStatusEnum;
import kd.bos.xdb.repository.ShardArchiRepository;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.repository.ShardFastIndexConfigRepository;
import kd.bos.xdb.repository.ShardLogRepository;
import kd.bos.xdb.service.ShardTaskService;
import kd.bos.xdb.task.progress.MainProgress;

public final class ShardTasks {
    public static final String TASK = "bos_cbs_shard_task";
    public static final String PROGRESS = "bos_cbs_shard_progress";
    public static final String SPLIT = "bos_cbs_shard_splittask";
    public static final ShardTaskStatusEnum[] UNFINISHED = {ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.EXECUTING,
            ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.FAILED};
    /** The locks of the tasks this node runs. */
    private static final Map<Long, DLock> RUNNING = new HashMap<>();

    private ShardTasks() {
    }

    /** Sets the status of the rows whose keyField is id and whose status is one of from; returns the rows changed. */
    public static int setStatus(String entity, String keyField, long id, ShardTaskStatusEnum to, ShardTaskStatusEnum... from) {
        Object[] keys = Arrays.stream(from).map(ShardTaskStatusEnum::getKey).toArray();
        return Store.updateWhere(entity, java.util.Collections.singletonMap("taskstatus", to.getKey()),
                new QFilter(keyField, "=", id), new QFilter("taskstatus", "in", keys));
    }

    private static String processTable(long taskId, int n) {
        return "T_XDB_TMP_" + taskId + "_" + n;
    }

    /** Drops a task's intermediate tables. */
    public static void dropProcessTables(long taskId) {
        List<String> tables = DB.query(DBRoute.basedata, "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME LIKE ?",
                new Object[]{processTable(taskId, 0).replaceAll("0$", "") + "%"}, rs -> {
                    List<String> names = new java.util.ArrayList<>();
                    while (rs.next()) {
                        names.add(rs.getString(1));
                    }
                    return names;
                });
        for (String table : tables) {
            DB.execute(DBRoute.basedata, "DROP TABLE " + table);
        }
        if (!tables.isEmpty()) {
            Journal.add("dropped " + tables);
        }
    }

    /** One run of the executor over the fast index and archive tasks. */
    public static synchronized void runOnce() {
        ShardTaskService.get().takeChanges();
        QFilter types = new QFilter("tasktype", "in", new Object[]{ShardTaskTypeEnum.MOVEINDEX.getKey(), ShardTaskTypeEnum.SHARDARCHIVE.getKey()});
        for (DynamicObject task : Store.load(TASK, types.toArray(), "createtime")) {
            long id = (Long) task.getPkValue();
            ShardTaskStatusEnum status = ShardTaskStatusEnum.from(task.getString("taskstatus"));
            if (status == ShardTaskStatusEnum.UNEXECUTED) {
                start(task);
            } else if (status == ShardTaskStatusEnum.EXECUTING && RUNNING.containsKey(id)) {
                finish(task);
            } else if (status != ShardTaskStatusEnum.EXECUTING && RUNNING.containsKey(id)) {
                RUNNING.remove(id).unlock();
                Journal.add("task " + id + " " + status + ": its node stopped");
            }
        }
    }

    private static String table(DynamicObject task) {
        return Store.type(task.getString("entitynumber")).getAlias();
    }

    private static DynamicObject shardConfig(DynamicObject task) {
        List<DynamicObject> configs = Store.load("bos_cbs_shard_config", new QFilter("entitynumber", "=", task.getString("entitynumber")).toArray(), null);
        return configs.isEmpty() ? null : configs.get(0);
    }

    /** Whether the cluster confirmed the table's last notice; otherwise the task is marked TIMEOUT at the node. */
    private static boolean confirmed(DynamicObject task, ShardTaskNodeEnum node) {
        DynamicObject config = shardConfig(task);
        boolean all = DBTableRWNotifier.confirmNotifierTableRW(task.getString("entitynumber"), table(task),
                config == null ? null : config.getString("rwmark")).isConfirmAll();
        Map<String, Object> values = new HashMap<>();
        values.put("tasknode", node.getKey());
        values.put("taskstatus", ShardTaskStatusEnum.EXECUTING.getKey());
        values.put("warningstatus", (all ? ShardTaskWarningStatusEnum.NORMAL : ShardTaskWarningStatusEnum.TIMEOUT).getKey());
        Store.updateWhere(TASK, values, new QFilter("id", "=", task.getPkValue()));
        if (!all) {
            Journal.add("task " + task.getPkValue() + " TIMEOUT: nodes of the cluster did not confirm " + table(task));
        }
        return all;
    }

    private static void start(DynamicObject task) {
        long id = (Long) task.getPkValue();
        String entity = task.getString("entitynumber");
        if (!RUNNING.containsKey(id)) {
            DLock lock = DLock.create(ShardTaskService.getShardTaskLockKey(RequestContext.get().getAccountId(), entity));
            if (!lock.tryLock()) {
                Journal.add("task " + id + ": its lock is held elsewhere");
                return;
            }
            RUNNING.put(id, lock);
        }
        if (!confirmed(task, ShardTaskNodeEnum.CLUSTERTBLOCK)) {
            return;
        }
        ShardTaskStatusEnum[] waiting = {ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.PAUSE};
        if (setStatus(PROGRESS, "task", id, ShardTaskStatusEnum.EXECUTING, waiting) == 0) {
            String[] shards = XDBConfig.getTableManager().getShardingTable(table(task));
            long total = 0;
            for (int i = 0; i < Math.max(shards.length, 1); i++) {
                String shard = shards.length == 0 ? table(task) : shards[i];
                long rows = DB.query(DBRoute.basedata, "SELECT COUNT(*) FROM \"" + shard.toUpperCase() + "\"", rs -> rs.next() ? rs.getLong(1) : 0L);
                total += rows;
                DynamicObject progress = new DynamicObject(Store.type(PROGRESS));
                progress.set("task", id);
                progress.set("entitynumber", entity);
                progress.set("shardtable", shard);
                progress.set("taskstatus", ShardTaskStatusEnum.EXECUTING.getKey());
                progress.set("shard_total_record", rows);
                progress.set("shard_moving_record", 0);
                Store.save(progress);
                DynamicObject split = new DynamicObject(Store.type(SPLIT));
                split.set("task", id);
                split.set("shardtable", shard);
                split.set("taskstatus", ShardTaskStatusEnum.EXECUTING.getKey());
                Store.save(split);
                DB.execute(DBRoute.basedata, "CREATE TABLE " + processTable(id, i) + " AS SELECT * FROM \"" + shard.toUpperCase() + "\" WHERE 1 = 0");
            }
            Map<String, Object> values = new HashMap<>();
            values.put("total_record", total);
            values.put("moving_record", 0L);
            values.put("starttime", new Date());
            Store.updateWhere(TASK, values, new QFilter("id", "=", id));
        }
        setStatus(SPLIT, "task", id, ShardTaskStatusEnum.EXECUTING, waiting);
        Store.updateWhere(TASK, java.util.Collections.singletonMap("tasknode", ShardTaskNodeEnum.DATAMOVE.getKey()), new QFilter("id", "=", id));
        Journal.add("task " + id + " runs at the data node");
    }

    private static void finish(DynamicObject task) {
        long id = (Long) task.getPkValue();
        String entity = task.getString("entitynumber");
        String mark = ShardingManager.get().notifyLimitTableRW(table(task), true);
        DynamicObject config = shardConfig(task);
        Store.updateWhere("bos_cbs_shard_config", java.util.Collections.singletonMap("rwmark", mark), new QFilter("id", "=", config.getPkValue()));
        if (!confirmed(task, ShardTaskNodeEnum.CLUSTERTBUNLOCK)) {
            return;
        }
        DB.update(DBRoute.basedata, "UPDATE " + Store.type(PROGRESS).getAlias() + " SET fshard_moving_record = fshard_total_record, ftaskstatus = ? WHERE ftask = ?",
                new Object[]{ShardTaskStatusEnum.SUCCESS.getKey(), id});
        setStatus(SPLIT, "task", id, ShardTaskStatusEnum.SUCCESS, ShardTaskStatusEnum.EXECUTING);
        dropProcessTables(id);
        long configId = (Long) config.getPkValue();
        if (ShardTaskTypeEnum.MOVEINDEX.getKey().equals(task.getString("tasktype"))) {
            ShardConfigRepository.get().setConfigstatus(configId, ShardConfigStatusEnum.MOVEINDEX, ShardConfigStatusEnum.ENABLE);
            ShardFastIndexConfigRepository.get().setFastIndexConfigStatus(task.getLong("config"), ShardFastIndexStatusEnum.ENABLING, ShardFastIndexStatusEnum.ENABLE);
        } else {
            ShardConfigRepository.get().setConfigstatus(configId, ShardConfigStatusEnum.ARCHIVEMOVE, ShardConfigStatusEnum.ENABLE);
            ShardArchiRepository.get().setShardArchiStatus(task.getLong("config"), ShardArchiStatusEnum.ENABLING, ShardArchiStatusEnum.ENABLE);
        }
        Map<String, Object> values = new HashMap<>();
        values.put("moving_record", task.getLong("total_record"));
        values.put("taskstatus", ShardTaskStatusEnum.SUCCESS.getKey());
        values.put("progresssign", MainProgress.ROUTE_SWITCHED);
        values.put("endtime", new Date());
        Store.updateWhere(TASK, values, new QFilter("id", "=", id));
        ShardingManager.get().notifyReloadShardingConfig(entity);
        ShardLogRepository.get().insertOperationLog(id, entity, "任务执行成功。", "ShardingTask");
        RUNNING.remove(id).unlock();
        Journal.add("task " + id + " SUCCESS");
    }
}
