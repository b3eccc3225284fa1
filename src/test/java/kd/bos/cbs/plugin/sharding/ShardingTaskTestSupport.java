package kd.bos.cbs.plugin.sharding;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import kd.bos.cbs.plugin.sharding.common.util.ShardingStrategyFormUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.standin.Host;
import kd.bos.standin.Journal;
import kd.bos.standin.ShardTasks;
import kd.bos.xdb.service.ShardTaskService;

/**
 * A date-sharded test bill (cbstest_shardbill, three rows of 2023 and two of 2024 in its sharding
 * tables) whose sharding config is enabled, with a fast index record, as the config form leaves them.
 */
public final class ShardingTaskTestSupport {
    /**
     * Fixed ids, so tests can open and query the seeded config and fast index by pk.
     */
    public static final long CONFIG = 1700000000000100L;
    public static final long FAST_INDEX = 1700000000000200L;
    public static final String BILL = "cbstest_shardbill";

    private ShardingTaskTestSupport() {
    }

    /** Seeds before each test and turns sharding off after it. */
    public static class Seeded implements BeforeEachCallback, AfterEachCallback {
        @Override
        public void beforeEach(ExtensionContext context) {
            seed();
        }

        @Override
        public void afterEach(ExtensionContext context) {
            clear();
            // Clears the switch that seed sets.
            System.clearProperty("xdb.enable");
        }
    }

    public static void seed() {
        System.setProperty("xdb.enable", "true");
        Host.start();
        // Threads of a previous test may still hold the bill's locks. Waiting before clear keeps
        // the deletes and the reseed from running under them.
        settle();
        clear();
        sql("DROP TABLE IF EXISTS \"T_CBSTEST_SHARDBILL$2023\"");
        sql("DROP TABLE IF EXISTS \"T_CBSTEST_SHARDBILL$2024\"");
        // WHERE 1 = 0 copies the base table's columns without rows. Then 2023 gets three rows and
        // 2024 gets two.
        sql("CREATE TABLE \"T_CBSTEST_SHARDBILL$2023\" AS SELECT * FROM t_cbstest_shardbill WHERE 1 = 0");
        sql("CREATE TABLE \"T_CBSTEST_SHARDBILL$2024\" AS SELECT * FROM t_cbstest_shardbill WHERE 1 = 0");
        sql("INSERT INTO \"T_CBSTEST_SHARDBILL$2023\" (fid, fbillno, fbizdate) VALUES (1, 'A1', '2023-03-01'), (2, 'A2', '2023-05-01'), (3, 'A3', '2023-07-01')");
        sql("INSERT INTO \"T_CBSTEST_SHARDBILL$2024\" (fid, fbillno, fbizdate) VALUES (4, 'B1', '2024-03-01'), (5, 'B2', '2024-05-01')");
        // Status '1' with DateYearStrategy on bizdate matches the per-year tables above.
        sql("INSERT INTO t_cbs_shard_config (fid, fnumber, fname, fentitynumber, fconfigstatus, fshardingfields, fstrategy, fstrategyparams) VALUES ("
                + CONFIG + ", 'cbstest_shardbill', '分片测试单', 'cbstest_shardbill', '1', 'bizdate', 'DateYearStrategy', '')");
        // the config was enabled by a task before its fast index record was last saved
        sql("INSERT INTO t_cbs_shard_task (fid, fconfig, ftasktype, ftaskstatus, fentitynumber, fcreatetime) VALUES (1700000000000110, "
                + CONFIG + ", 'shardenable', '2', 'cbstest_shardbill', DATEADD(DAY, -1, CURRENT_TIMESTAMP))");
        // The fast index is saved now with status '0', later than the enable task created a day
        // earlier.
        sql("INSERT INTO t_cbs_shard_fast_index (fid, fconfig, fentitynumber, fstatus, fmodifytime) VALUES (" + FAST_INDEX + ", " + CONFIG
                + ", 'cbstest_shardbill', '0', CURRENT_TIMESTAMP)");
        // Drains the journal, so tests see only the lines they cause.
        Journal.take();
    }

    /** Removes the rows the tests leave: configs, fast index, tasks and their rows, archives, dashboards, log. */
    static void clear() {
        // the executor lets go of the tasks first
        sql("UPDATE t_cbs_shard_task SET ftaskstatus = '5'");
        // One executor pass takes in the status change before the task rows are deleted.
        ShardTasks.runOnce();
        for (String table : new String[]{"t_cbs_shard_config", "t_cbs_shard_fast_index", "t_cbs_shard_task", "t_cbs_shard_progress",
                "t_cbs_shard_splittask", "t_cbs_shard_archi", "t_cbs_shard_archikanban", "t_cbs_shard_log"}) {
            sql("DELETE FROM " + table);
        }
    }

    /** Waits until the threads that held the bill's config and task locks have let them go, as a user waits a moment. */
    public static void settle() {
        String account = kd.bos.context.RequestContext.get().getAccountId();
        // A single 5-second deadline covers both keys. Past it, the loop gives up without the lock
        // and raises nothing.
        long end = System.currentTimeMillis() + 5000;
        for (String key : new String[]{ShardingStrategyFormUtils.getShardingConfigLockKey(account, BILL),
                ShardTaskService.getShardTaskLockKey(account, BILL)}) {
            // try-with-resources closes the lock whether or not it was taken.
            try (DLock lock = DLock.create(key)) {
                while (!lock.tryLock() && System.currentTimeMillis() < end) {
                    // Polls tryLock without sleeping.
                    Thread.yield();
                }
            }
        }
    }

    public static void sql(String statement) {
        DB.execute(DBRoute.basedata, statement);
    }

    public static List<Map<String, Object>> rows(String select) {
        // Each row is a map of lower-cased column labels in select order, with CLOBs read as
        // strings.
        return DB.query(DBRoute.basedata, select, rs -> {
            List<Map<String, Object>> list = new java.util.ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new java.util.LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), v instanceof java.sql.Clob ? rs.getString(i) : v);
                }
                list.add(row);
            }
            return list;
        });
    }

    public static Object value(String select) {
        List<Map<String, Object>> rows = rows(select);
        // First column of the first row, or null when there is no row.
        return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
    }

    /** The fast index form with new fields, enabled: the task form it opens. */
    public static BaseView enableFastIndex(String fields) {
        // Confirms the enable prompt with Yes and returns whatever form is current afterwards.
        BaseView form = openFastIndex();
        form.getModel().setValue("fastindex", fields);
        form.clickItem("bar_enable");
        form.answer(MessageBoxResult.Yes);
        return BaseView.current();
    }

    /** The fast index form, opened as the config form opens it. */
    public static BaseView openFastIndex() {
        Map<String, Object> info = new java.util.LinkedHashMap<>();
        info.put("number", BILL);
        info.put("config", CONFIG);
        // Mirrors what the config form passes: bill number, config id, and indexMoveTask as the
        // string "true".
        info.put("indexMoveTask", "true");
        return BaseView.open("bos_cbs_shard_fast_index", FAST_INDEX, java.util.Collections.singletonMap("shardEntityInfoMap", info));
    }

    public static boolean shown(String text) {
        // Goes through Journal.take, which the seed uses to drain the journal, so a later call
        // sees only newer lines.
        return Journal.take().stream().anyMatch(l -> l.contains(text));
    }
}
