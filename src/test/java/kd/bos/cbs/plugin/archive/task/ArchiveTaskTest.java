/*
 * Exercises archive tasks. A scheduled run of an enabled scheme moves an order row from
 * t_archtest_order to an archive route and stops firing once the scheme is disabled. The task
 * list's retry and terminate buttons are checked on tasks inserted directly in a failed state.
 * failedTask writes the task, one split task and the rule's pk-map table, which terminate is
 * expected to drop. A second thread holds a DLock to show retry refusing while that lock is taken.
 */
package kd.bos.cbs.plugin.archive.task;

import static kd.bos.cbs.plugin.archive.ArchiveSchemeTestSupport.awaitTask;
import static kd.bos.cbs.plugin.archive.ArchiveSchemeTestSupport.enabledScheme;
import static kd.bos.cbs.plugin.archive.ArchiveSchemeTestSupport.rule;
import static kd.bos.cbs.plugin.archive.ArchiveSchemeTestSupport.taskOf;
import static kd.bos.cbs.plugin.archive.ArchiveSchemeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import kd.bos.archive.tablemanager.TableManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.server.ScheduleService;

class ArchiveTaskTest {
    /**
     * Inserts one order whose bill number is O plus its id, e.g. O42 for id 42, as the row the
     * archive run should move.
     */
    private static long order() {
        long id = DB.genGlobalLongId();
        DB.execute(DBRoute.basedata, "insert into t_archtest_order (fid, fbillno) values (?, ?)", new Object[]{id, "O" + id});
        return id;
    }

    /** A task of a rule that failed at a step, with its pk-map table left behind. */
    private static long failedTask(long rule, String type, String node) {
        long id = DB.genGlobalLongId();
        // The task starts with retry count 3 and parent 0; a successful retry later leaves the
        // count at 0.
        DB.execute(DBRoute.basedata, "insert into t_cbs_archi_task (fid, fentitynumber, fconfigid, ftasktype, ftaskstatus, ftasknode, fparentid, "
                + "fbarriercount, fretrycount, fcreatetime) values (?, 'archtest_order', ?, ?, 'failed', ?, 0, 0, 3, now())", new Object[]{id, rule, type, node});
        DB.execute(DBRoute.basedata, "insert into t_cbs_archi_split_task (fid, ftaskid, ftaskstatus) values (?, ?, 'failed')", new Object[]{DB.genGlobalLongId(), id});
        // The pk-map table name ends in the rule id, e.g. t_archtest_order_pkm7 for rule 7, and
        // this is the name terminate drops.
        DB.execute(DBRoute.basedata, "create table t_archtest_order_pkm" + rule + " (fid bigint)");
        return id;
    }

    private static ListView tasks(long task) {
        ListView list = (ListView) BaseView.openList("bos_cbs_archi_task");
        List<DynamicObject> rows = list.getBillList().getRows();
        for (int i = 0; i < rows.size(); i++) {
            // The long task id is boxed to Long for the equals check against each row's pk.
            if (rows.get(i).getPkValue().equals(task)) {
                list.selectRows(i);
            }
        }
        return list;
    }

    private static String last(BaseView view) {
        List<String> messages = view.getMessages();
        return messages.get(messages.size() - 1);
    }

    @Test
    void aScheduledRunMovesTheRuleRowsToTheArchiveRouteWhileTheSchemeIsEnabled() throws Exception {
        long rule = rule("0", "archtest_order");
        long order = order();
        BaseView scheme = enabledScheme("bos_cbs_archi_schema", rule);
        assertEquals("finished", awaitTask(taskOf(rule), "finished", "failed"));
        // Once the run finishes, the order is gone from the source table and can be read from the
        // archive route.
        assertNull(value("select fid from t_archtest_order where fid = ?", order));
        // The route name is arch followed by the rule's group, e.g. arch5 for group 5; the same
        // name keys the archive count in t_cbs_archi_entity.
        String route = "arch" + value("select fgroup from t_cbs_archi_config where fid = ?", rule);
        try (Connection conn = TableManager.get().open(DBRoute.of(route));
             ResultSet rs = conn.createStatement().executeQuery("select fbillno from t_archtest_order where fid = " + order)) {
            assertTrue(rs.next());
        }
        assertTrue(((Number) value("select farchivecount from t_cbs_archi_entity where farchiveroute = ?", route)).longValue() >= 1);
        assertEquals("ARCHIVE", value("select ftasktype from t_cbs_archi_cross_info where ftaskid = ?", taskOf(rule)));

        String plan = (String) scheme.getModel().getValue("scheduleplanid");
        long first = taskOf(rule);
        // Firing an enabled scheme's plan starts a new task, so taskOf returns a different id;
        // after disable, firing the plan leaves the latest task unchanged.
        assertTrue(ScheduleService.getInstance().firePlan(plan));
        assertNotEquals(first, taskOf(rule));
        assertEquals("finished", awaitTask(taskOf(rule), "finished", "failed"));
        scheme.invokeOperation("disable");
        long second = taskOf(rule);
        ScheduleService.getInstance().firePlan(plan);
        assertEquals(second, taskOf(rule));
    }

    @Test
    void retryRunsAFailedTaskAgainUnlessItsEntityIsLocked() throws Exception {
        long rule = rule("0", "archtest_order");
        long task = failedTask(rule, "ARCHIVE", "PKINSERT");
        // The two latches order the threads: the holder takes the lock before the first retry and
        // releases it only after that retry has been refused.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        Thread holder = new Thread(() -> {
            DLock lock = DLock.create("archive/task/standin/archtest_order");
            lock.tryLock();
            held.countDown();
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            lock.unlock();
        });
        holder.start();
        // Waits until the holder has the lock, so the first retry always finds the lock taken.
        held.await();
        ListView list = tasks(task);
        list.clickItem("bar_retry");
        assertEquals("任务正常执行中，操作无效。", last(list));
        done.countDown();
        holder.join();

        // Once the lock is released, retry must return within five seconds; the task then finishes
        // on its own, as awaitTask shows.
        long start = System.currentTimeMillis();
        list.clickItem("bar_retry");
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertEquals("已执行重试操作，正在通知任务重启。", last(list));
        assertEquals("finished", awaitTask(task, "finished", "failed"));
        // After the retry, the count drops from the 3 set by failedTask to 0, and a finished task
        // can no longer be retried.
        assertEquals(0, value("select fretrycount from t_cbs_archi_task where fid = ?", task));
        list = tasks(task);
        list.clickItem("bar_retry");
        assertEquals("失败或执行中的任务可重试，其它状态操作无效。", last(list));
    }

    @Test
    void stopEndsAFailedTaskThatMovedNoRowsAndDropsItsPkMapTable() {
        long rule = rule("1", "archtest_order");
        long moved = failedTask(rule, "DATACLEAN", "TBSTRUCTCHK");
        ListView list = tasks(moved);
        // Terminate refuses the failed task left at TBSTRUCTCHK but accepts the one left at
        // PKINSERT.
        list.clickItem("bar_terminate");
        assertEquals("失败且未发生数据迁移的任务可终止，其它状态操作无效。", last(list));
        // The pk-map table is dropped by hand because the next failedTask for the same rule
        // creates a table of the same name.
        DB.execute(DBRoute.basedata, "drop table t_archtest_order_pkm" + rule);

        long task = failedTask(rule, "DATACLEAN", "PKINSERT");
        list = tasks(task);
        list.clickItem("bar_terminate");
        // Terminate asks for confirmation. Answering Yes marks the task terminated, deletes its
        // split tasks, drops the pk-map table and writes the success message to t_cbs_archi_log.
        list.answer(MessageBoxResult.Yes);
        assertEquals("任务终止成功。", last(list));
        assertEquals("terminated", value("select ftaskstatus from t_cbs_archi_task where fid = ?", task));
        assertNull(value("select fid from t_cbs_archi_split_task where ftaskid = ?", task));
        assertFalse(DB.exitsTable(DBRoute.basedata, "t_archtest_order_pkm" + rule));
        assertEquals("任务终止成功。", value("select fmessage from t_cbs_archi_log where ftaskid = ?", task));
    }
}
