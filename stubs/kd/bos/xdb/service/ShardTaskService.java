// Stand-in of the host platform's class kd.bos.xdb.service.ShardTaskService: the sharding task
// service. A submitted change wakes the task executor (kd.bos.standin.ShardTasks) at its next run.
// runTasks runs the enable and reset tasks (the launcher's "shardtask" is the host's scheduler):
// enabling renames each table of the entity to its prototype "<table>$_", moves every row into the
// shard "<table>$<index>" that the strategy gives it (an entry row follows its header) and sets the
// config ENABLE; resetting moves the rows back, drops the shards and sets it DISABLE. Each step is
// logged in t_cbs_shard_log.
package kd.bos.xdb.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.standin.Journal;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.strategy.cache.ShardingStrategyCacheCleaner;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.MetaFactory;

public class ShardTaskService {
    private static final ShardTaskService INSTANCE = new ShardTaskService();
    private final List<String> changes = new ArrayList<>();

    public static ShardTaskService get() {
        return INSTANCE;
    }

    /** The name of the lock that a node running an entity's sharding task holds. */
    public static String getShardTaskLockKey(String accountId, String entityName) {
        return "/xdbsharding/task_dispatch/" + accountId + "/" + entityName;
    }

    public synchronized void submitChangeTask(String key) {
        changes.add(key);
    }

    /** The changes submitted since the last call, which are then forgotten. */
    public synchronized List<String> takeChanges() {
        List<String> taken = new ArrayList<>(changes);
        changes.clear();
        return taken;
    }

    /** Runs the tasks not run yet, oldest first; returns how many ran. */
    public int runTasks() {
        List<Object[]> tasks = DB.query(DBRoute.basedata, sql("SELECT fid, fentitynumber, ftasktype FROM t_cbs_shard_task WHERE ftaskstatus = ?"
                        + " AND ftasktype IN (?, ?) ORDER BY fcreatetime, fid"),
                new Object[]{ShardTaskStatusEnum.UNEXECUTED.getKey(), ShardTaskTypeEnum.SHARDENABLE.getKey(), ShardTaskTypeEnum.SHARDDISABLE.getKey()}, rs -> {
                    List<Object[]> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(new Object[]{rs.getLong(1), rs.getString(2), rs.getString(3)});
                    }
                    return list;
                });
        for (Object[] task : tasks) {
            run((Long) task[0], (String) task[1], ShardTaskTypeEnum.SHARDENABLE.getKey().equals(task[2]));
        }
        return tasks.size();
    }

    private void run(long taskId, String entityNumber, boolean enable) {
        DB.update(DBRoute.basedata, sql("UPDATE t_cbs_shard_task SET ftaskstatus = ?, fstarttime = ? WHERE fid = ?"),
                new Object[]{ShardTaskStatusEnum.EXECUTING.getKey(), new Date(), taskId});
        ShardConfigEntity config = ShardConfigRepository.get().loadConfig(entityNumber);
        log(taskId, entityNumber, "info", (enable ? "enable" : "reset") + " sharding started, task " + taskId);
        try {
            List<ShardingConfig> configs = config.toShardingConfigs();
            long moved = enable ? enable(configs) : reset(configs);
            setConfig(entityNumber, enable ? ShardConfigStatusEnum.ENABLE : ShardConfigStatusEnum.DISABLE);
            DB.update(DBRoute.basedata, sql("UPDATE t_cbs_shard_task SET ftaskstatus = ?, ftasknode = ?, fendtime = ?, ftotal_record = ?,"
                    + " fmoving_record = ? WHERE fid = ?"), new Object[]{ShardTaskStatusEnum.SUCCESS.getKey(),
                    ShardTaskNodeEnum.CLUSTERTBUNLOCK.getKey(), new Date(), moved, moved, taskId});
            log(taskId, entityNumber, "info", (enable ? "enable" : "reset") + " sharding done, " + moved + " rows moved");
            Journal.add("shard task " + taskId + " of " + entityNumber + ": " + ShardTaskStatusEnum.SUCCESS + ", " + moved + " rows moved");
        } catch (RuntimeException e) {
            setConfig(entityNumber, enable ? ShardConfigStatusEnum.DISABLE : ShardConfigStatusEnum.ENABLE);
            DB.update(DBRoute.basedata, sql("UPDATE t_cbs_shard_task SET ftaskstatus = ?, fendtime = ? WHERE fid = ?"),
                    new Object[]{ShardTaskStatusEnum.FAILED.getKey(), new Date(), taskId});
            log(taskId, entityNumber, "error", (enable ? "enable" : "reset") + " sharding failed: " + e.getMessage());
            Journal.add("shard task " + taskId + " of " + entityNumber + ": " + ShardTaskStatusEnum.FAILED + ", " + e.getMessage());
        }
        ShardingManager.get().notifyLimitTableRW(TableName.of(configMainTable(config, entityNumber)).getOriginalName(), true);
        XDBConfig.getShardingConfigProvider().reload();
    }

    private static String configMainTable(ShardConfigEntity config, String entityNumber) {
        try {
            return config.toShardingConfigs().get(0).getTable();
        } catch (RuntimeException e) {
            // no config, or one that makes no tables
            return entityNumber;
        }
    }

    private static long enable(List<ShardingConfig> configs) {
        MainTableConfig main = (MainTableConfig) configs.get(0);
        // the map strategy's keys are made anew as the rows move
        DB.execute(DBRoute.basedata, sql("DROP TABLE IF EXISTS " + TableName.of(main.getTable()).getMapTable()));
        ShardingStrategyCacheCleaner.clearStrategyCache(main.getTable());
        for (ShardingConfig c : configs) {
            DB.execute(DBRoute.basedata, sql("ALTER TABLE " + c.getTable() + " RENAME TO " + TableName.of(c.getTable()).getPrototypeTable()));
        }
        String[] columns = main.getShardingColumns();
        List<Object[]> rows = DB.query(DBRoute.basedata, sql("SELECT " + main.getPkColumn() + ", " + String.join(", ", columns) + " FROM "
                + TableName.of(main.getTable()).getPrototypeTable()), rs -> {
                    List<Object[]> list = new ArrayList<>();
                    while (rs.next()) {
                        Object[] row = new Object[columns.length + 1];
                        for (int i = 0; i < row.length; i++) {
                            row[i] = rs.getObject(i + 1);
                        }
                        list.add(row);
                    }
                    return list;
                });
        for (Object[] row : rows) {
            Object[] values = new Object[columns.length];
            System.arraycopy(row, 1, values, 0, values.length);
            long index = main.getStrategy().getIndex(values);
            for (ShardingConfig c : configs) {
                String shard = XDBConfig.getTableManager().createShard(c.getTable(), index);
                String key = c instanceof ChildrenTableConfig ? ((ChildrenTableConfig) c).getJoinColumn() : main.getPkColumn();
                String cols = columns(TableName.of(c.getTable()).getPrototypeTable());
                DB.update(DBRoute.basedata, sql("INSERT INTO " + shard + " (" + cols + ") SELECT " + cols + " FROM " + TableName.of(c.getTable()).getPrototypeTable()
                        + " WHERE " + key + " = ?"), new Object[]{row[0]});
            }
        }
        for (ShardingConfig c : configs) {
            DB.update(DBRoute.basedata, sql("DELETE FROM " + TableName.of(c.getTable()).getPrototypeTable()), null);
        }
        return rows.size();
    }

    private static long reset(List<ShardingConfig> configs) {
        long moved = 0;
        for (ShardingConfig c : configs) {
            String prototype = TableName.of(c.getTable()).getPrototypeTable();
            for (String shard : XDBConfig.getTableManager().getShardingTable(c.getTable())) {
                // by name: a repaired shard may hold its columns in another order
                String cols = columns(prototype);
                int n = DB.update(DBRoute.basedata, sql("INSERT INTO " + prototype + " (" + cols + ") SELECT " + cols + " FROM " + shard), null);
                moved += c instanceof MainTableConfig ? n : 0;
                DB.execute(DBRoute.basedata, sql("DROP TABLE " + shard));
            }
            DB.execute(DBRoute.basedata, sql("ALTER TABLE " + prototype + " RENAME TO " + c.getTable()));
        }
        DB.execute(DBRoute.basedata, sql("DROP TABLE IF EXISTS " + TableName.of(configs.get(0).getTable()).getMapTable()));
        ShardingStrategyCacheCleaner.clearStrategyCache(configs.get(0).getTable());
        return moved;
    }

    private static String columns(String table) {
        StringBuilder cols = new StringBuilder();
        for (Column column : MetaFactory.getMeta().queryColumns(table)) {
            cols.append(cols.length() == 0 ? "" : ", ").append(column.getColumnName());
        }
        return cols.toString();
    }

    private static void setConfig(String entityNumber, ShardConfigStatusEnum status) {
        DB.update(DBRoute.basedata, sql("UPDATE t_cbs_shard_config SET fconfigstatus = ?, frwmark = '', fmodifytime = ? WHERE fentitynumber = ?"),
                new Object[]{status.getKey(), new Date(), entityNumber});
    }

    private static void log(long taskId, String entityNumber, String type, String message) {
        DB.update(DBRoute.basedata, sql("INSERT INTO t_cbs_shard_log (fid, fentitynumber, ftask, flogtype, fmessage, fcreatetime) VALUES (?, ?, ?, ?, ?, ?)"),
                new Object[]{DB.genGlobalLongId(), entityNumber, taskId, type, message, new Date()});
    }

    private static String sql(String sql) {
        return NoShardingHint.genNoShardingSQL(sql);
    }
}
