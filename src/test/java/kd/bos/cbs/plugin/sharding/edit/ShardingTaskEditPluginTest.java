/*
 * Drives the shard task form through its ticks and toolbar against seeded data and the ShardTasks
 * executor. A moveindex task is made by enabling a fast index; each runOnce advances it, and each
 * tick refreshes the form's step, progress rows and bar from the tables. Pause, continue, retry
 * and terminate change the task status that status() reads, and terminate undoes the configs and
 * the temporary tables.
 */
package kd.bos.cbs.plugin.sharding.edit;

import static kd.bos.cbs.plugin.sharding.ShardingTaskTestSupport.enableFastIndex;
import static kd.bos.cbs.plugin.sharding.ShardingTaskTestSupport.rows;
import static kd.bos.cbs.plugin.sharding.ShardingTaskTestSupport.shown;
import static kd.bos.cbs.plugin.sharding.ShardingTaskTestSupport.sql;
import static kd.bos.cbs.plugin.sharding.ShardingTaskTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import kd.bos.cbs.plugin.sharding.ShardingTaskTestSupport;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.ProgressBar;
import kd.bos.cbs.plugin.sharding.ShardingTestSupport;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.ShardTasks;

@ExtendWith(ShardingTaskTestSupport.Seeded.class)
class ShardingTaskEditPluginTest {
    /**
     * Reads each embedded progress row's shown percent, in list order.
     */
    static List<Object> progress(BaseView task) {
        return task.embeddedList().getRows().stream().map(r -> r.get("shard_progress")).collect(Collectors.toList());
    }

    /**
     * Reads the one moveindex task's status; the seeded tests make only one.
     */
    static String status() {
        return (String) value("SELECT ftaskstatus FROM t_cbs_shard_task WHERE ftasktype = 'moveindex'");
    }

    @Test
    void aTaskIsNotCreatedFromNothing() {
        // Opening a task without a key returns null.
        assertNull(BaseView.open("bos_cbs_shard_task", null));
        assertTrue(shown("不能凭空创建任务，请从配置中启用。"));
    }

    @Test
    void eachTickShowsTheStepTheMovedDataAndTheProgressUntilTheTaskEnds() {
        BaseView task = enableFastIndex("billno");
        ShardTasks.runOnce();
        task.tick();
        assertTrue(shown("已迁移数据量/总数据量：0/5"));
        assertEquals(java.util.Arrays.asList("0%", "0%"), progress(task));
        // A shard at 3 of 8 records reads 37.5%; the other shard stays at 0%.
        sql("UPDATE t_cbs_shard_progress SET fshard_total_record = 8, fshard_moving_record = 3 WHERE fshardtable LIKE '%2023'");
        task.tick();
        assertEquals(java.util.Arrays.asList("37.5%", "0%"), progress(task));
        ShardTasks.runOnce();
        task.tick();
        ProgressBar bar = task.getControl("progressbarap");
        // After the last run the bar stops at 99 until the next tick finishes it at 100 and stops
        // it.
        assertEquals(99, bar.getProgress());
        task.tick();
        assertEquals(100, bar.getProgress());
        assertFalse(bar.isStarted());
        assertEquals(java.util.Arrays.asList("100%", "100%"), progress(task));
        // The finished move sets the config back to 1 and the fast index record to 2.
        assertEquals("1/2", value("SELECT fconfigstatus FROM t_cbs_shard_config") + "/" + value("SELECT fstatus FROM t_cbs_shard_fast_index"));
    }

    @Test
    void pauseContinueAndRetryFollowTheExecutor() {
        BaseView task = enableFastIndex("billno");
        ShardTasks.runOnce();
        // Pause sets status 4 and continue sets it back to 0.
        task.clickItem("bar_pause");
        assertEquals("4", status());
        task.clickItem("bar_continue");
        assertEquals("0", status());
        ShardTasks.runOnce();
        task.tick();
        // Retry is refused while the task is running normally.
        task.clickItem("bar_retry");
        assertTrue(shown("任务正常执行中，操作无效。"));
        task.clickItem("bar_pause");
        ShardTasks.runOnce();
        // Pausing after the executor has run again reports a restarted node and asks for retry
        // instead.
        task.clickItem("bar_pause");
        assertTrue(shown("节点已被重启，请点击重试按钮建立分片连接。"));
        // After settle, retry sets the task back to 0.
        ShardingTaskTestSupport.settle();
        task.clickItem("bar_retry");
        assertEquals("0", status());
    }

    @Test
    void terminatingAMoveIndexDropsItsTablesAndPutsTheConfigsBack() {
        BaseView task = enableFastIndex("billno");
        ShardTasks.runOnce();
        // The move's temporary tables are named after the task key, so this count finds only this
        // task's tables.
        String processTables = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME LIKE 'T_XDB_TMP_"
                + task.getModel().getDataEntity().getPkValue() + "_%'";
        assertEquals(2L, value(processTables));
        task.clickItem("bar_terminate");
        task.answer(MessageBoxResult.Yes);
        assertTrue(shown("任务终止成功。"));
        assertEquals("5", status());
        assertEquals(0L, value("SELECT COUNT(*) FROM t_cbs_shard_progress WHERE ftaskstatus <> '5'"));
        assertEquals(0L, value(processTables));
        assertEquals("1", value("SELECT fconfigstatus FROM t_cbs_shard_config"));
        // Terminating keeps billno as the last fast index and puts the record back at 0.
        assertEquals("0/billno", rows("SELECT fstatus, flastfastindex FROM t_cbs_shard_fast_index").get(0).values().stream()
                .map(String::valueOf).collect(Collectors.joining("/")));
        assertEquals("MoveIndexTerminal", value("SELECT flogtype FROM t_cbs_shard_log"));
    }

    @Test
    void terminatingAShardEnableSetsTheConfigBackToDisabled() {
        // A shard enable task is terminated before any run; its config goes back to 0.
        BaseView config = ShardingTestSupport.addConfig((ListView) BaseView.openList("bos_cbs_shard_config"), ShardingTestSupport.BILL);
        ShardingTestSupport.configure(config, ShardingTestSupport.BIZDATE, ShardingTestSupport.MONTH);
        config.clickItem("bar_enable");
        config.answer(MessageBoxResult.Yes);
        BaseView task = BaseView.current();
        task.clickItem("bar_terminate");
        task.answer(MessageBoxResult.Yes);
        assertTrue(shown("任务终止成功。"));
        assertEquals("0", value("SELECT fconfigstatus FROM t_cbs_shard_config WHERE fentitynumber = 'shard_test_bill'"));
        assertEquals("ShardingTerminal", value("SELECT flogtype FROM t_cbs_shard_log WHERE flogtype = 'ShardingTerminal'"));
    }

    @Test
    void anArchiveTaskPastItsRouteSwitchCannotBeTerminated() {
        // An archive task marked routeswitched has passed its route switch, so terminating it is
        // refused and its status stays 1.
        sql("INSERT INTO t_cbs_shard_task (fid, fconfig, ftasktype, ftasknode, ftaskstatus, fwarningstatus, fentitynumber, fprogresssign)"
                + " VALUES (1700000000000400, 1700000000000300, 'shardarchive', '2', '1', '0', 'cbstest_shardbill', 'routeswitched')");
        BaseView task = BaseView.open("bos_cbs_shard_task", 1700000000000400L);
        task.clickItem("bar_terminate");
        assertTrue(shown("分表归档任务当前进度已无法终止。"));
        assertEquals("1", value("SELECT ftaskstatus FROM t_cbs_shard_task WHERE ftasktype = 'shardarchive'"));
    }

    @Test
    void aSilentNodeTimesTheTaskOutAndItsStepShowsTheCluster() {
        // The property lists a node that does not answer, so one run raises the task's warning
        // status.
        System.setProperty("xdb.cluster.silentnodes", "node2@192.0.2.2");
        try {
            BaseView task = enableFastIndex("billno");
            ShardTasks.runOnce();
            assertEquals("1", value("SELECT fwarningstatus FROM t_cbs_shard_task WHERE ftasktype = 'moveindex'"));
            task.tick();
            task.clickStep(0);
            BaseView cluster = BaseView.current();
            assertEquals("bos_cbs_shard_cluster", cluster.getEntityId());
            // Clicking step 0 opens the cluster form: the silent node reads error and the other
            // node reads normal.
            assertEquals("node2@192.0.2.2 error", cluster.getModel().getValue("instance", 0) + " " + cluster.getModel().getValue("instance_status", 0));
            assertEquals("normal", cluster.getModel().getValue("instance_status", 1));
        } finally {
            // Cleared in finally so a failed assertion does not leave the silent node set for
            // other tests.
            System.clearProperty("xdb.cluster.silentnodes");
        }
    }
}
