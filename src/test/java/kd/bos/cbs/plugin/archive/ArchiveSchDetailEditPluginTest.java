/*
 * Tests the batch detail form bos_cbs_archi_sch_detail, which lists the archive tasks of one
 * entity and archive route and undoes the batch of a chosen task. The first test makes two tasks
 * with AfterArchivingTestSupport and undoes only the second. The second test undoes a task made by
 * a real scheduled run, driven through ArchiveSchemeTestSupport.
 */
package kd.bos.cbs.plugin.archive;

import static kd.bos.cbs.plugin.archive.AfterArchivingTestSupport.ARCHIVE;
import static kd.bos.cbs.plugin.archive.AfterArchivingTestSupport.BILL;
import static kd.bos.cbs.plugin.archive.AfterArchivingTestSupport.ROUTE;
import static kd.bos.cbs.plugin.archive.AfterArchivingTestSupport.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.standin.Host;

class ArchiveSchDetailEditPluginTest {
    @Test
    void undoesWhatTheChosenBatchArchived() throws Exception {
        Host.start();
        AfterArchivingTestSupport.reset();
        // Task 11 archives D-1 and task 12 archives D-2 and D-3, so the list has one row per task.
        AfterArchivingTestSupport.archived(11L, "D-1");
        AfterArchivingTestSupport.archived(12L, "D-2", "D-3");
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("entityNumber", BILL);
        params.put("archiveRoute", ROUTE);
        BaseView form = BaseView.open("bos_cbs_archi_sch_detail", null, params);
        BillList tasks = form.getControl("billlistap");
        assertEquals(2, tasks.getRows().size());

        // Row 1 is task 12: D-2 and D-3 come back, D-1 stays in the archive, and task 12 gets
        // reverse status '1'.
        tasks.selectRows(1);
        form.clickItem("anti_archive");
        form.answer(MessageBoxResult.Yes);
        assertEquals(2, count(DBRoute.basedata, "SELECT COUNT(*) FROM t_archi_test_bill WHERE fbillno IN ('D-2', 'D-3')"));
        assertEquals(1, count(ARCHIVE, "SELECT COUNT(*) FROM t_archi_test_bill_a1"));
        assertEquals(1, count(DBRoute.basedata, "SELECT COUNT(*) FROM t_cbs_archi_task WHERE fid = 12 AND freversestatus = '1'"));

        // With archiving switched off, undo asks for archiving to be enabled.
        System.setProperty("archive.enable", "false");
        form.clickItem("anti_archive");
        assertTrue(form.getMessages().contains("请先开启数据归档配置。"));
    }

    @Test
    void undoesWhatAScheduledArchiveRunMoved() {
        // An enabled rule with moving type "0" for archtest_bill, archiving to a database of its
        // own.
        long rule = ArchiveSchemeTestSupport.rule("0");
        // schemes whose rules earlier tests removed
        DB.execute(DBRoute.basedata, "DELETE FROM t_cbs_archi_schema_entry WHERE fconfig NOT IN (SELECT fid FROM t_cbs_archi_config)");
        // The bill is made before the scheme runs, and enabledScheme runs the dispatched plan;
        // taskOf picks the newest task of the rule, and awaitTask polls it up to 100 times, 100 ms
        // apart.
        long bill = ArchiveSchemeTestSupport.bill();
        ArchiveSchemeTestSupport.enabledScheme("bos_cbs_archi_schema", rule);
        long task = ArchiveSchemeTestSupport.taskOf(rule);
        assertEquals("finished", ArchiveSchemeTestSupport.awaitTask(task, "finished", "failed"));
        // The archive route is "arch" followed by the rule's group id, matching the database name
        // that rule writes.
        String route = "arch" + ArchiveSchemeTestSupport.value("select fgroup from t_cbs_archi_config where fid = ?", rule);
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("entityNumber", "archtest_bill");
        params.put("archiveRoute", route);
        BaseView form = BaseView.open("bos_cbs_archi_sch_detail", null, params);
        form.selectRows(0);
        form.clickItem("anti_archive");
        form.answer(MessageBoxResult.Yes);
        // After the undo, the bill and its single line are back in basedata and the task is marked
        // reversed.
        assertEquals(bill, ((Number) ArchiveSchemeTestSupport.value("select fid from t_archtest_bill where fid = ?", bill)).longValue());
        assertEquals(1, count(DBRoute.basedata, "SELECT COUNT(*) FROM t_archtest_bill_line WHERE fid = " + bill));
        assertEquals("1", ArchiveSchemeTestSupport.value("select freversestatus from t_cbs_archi_task where fid = ?", task));
        // rule set archive.enable to true, so it is cleared here.
        System.clearProperty("archive.enable");
    }
}
