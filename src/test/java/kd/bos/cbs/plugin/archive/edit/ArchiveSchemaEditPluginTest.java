/*
 * Drives the archive scheme edit form through its model as a user would, covering its archive,
 * sync and clean variants. It checks the messages the form shows and the schedule, job and task
 * rows it writes. The tests cover entry-row rules and the save-time checks. They also cover the
 * plan editor, which writes t_sch_schedule and t_sch_job rows, and the enable and run-now
 * operations, which lead to a row in t_cbs_archi_task. Rules, schemes and plans come from
 * ArchiveSchemeTestSupport, and value() reads back single columns.
 */
package kd.bos.cbs.plugin.archive.edit;

import static kd.bos.cbs.plugin.archive.ArchiveSchemeTestSupport.awaitTask;
import static kd.bos.cbs.plugin.archive.ArchiveSchemeTestSupport.bill;
import static kd.bos.cbs.plugin.archive.ArchiveSchemeTestSupport.plan;
import static kd.bos.cbs.plugin.archive.ArchiveSchemeTestSupport.rule;
import static kd.bos.cbs.plugin.archive.ArchiveSchemeTestSupport.scheme;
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

import org.junit.jupiter.api.Test;

import kd.bos.archive.tablemanager.TableManager;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.base.BaseView;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.standin.AppLogs;

class ArchiveSchemaEditPluginTest {
    /**
     * Returns the newest message the view has shown, or null when it has shown none, so each
     * assertion checks the reply to the step just taken.
     */
    private static String last(BaseView view) {
        List<String> messages = view.getMessages();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    @Test
    void aNewSchemeGetsItsIdAndExecutorAndKeepsOneRowOfDistinctRules() {
        long rule = rule("0");
        BaseView view = BaseView.open("bos_cbs_archi_schema", null);
        // A new scheme already has a non-zero pk and executor 1 before any save; the plan editor
        // later writes this pk into the job's params.
        assertNotEquals(0L, view.getModel().getDataEntity().getPkValue());
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("executor")).getPkValue());

        // The second add is refused because the first row has no rule yet, so the entry stays at
        // one row; deleting that last row is refused too.
        view.clickItem("advconbar_add");
        view.clickItem("advconbar_add");
        assertEquals("请先录入当前行数据再新增行。", last(view));
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        view.clickItem("advconbar_delete");
        assertEquals("单据体不能为空。", last(view));

        // Choosing the same rule in a second row is refused. The row count minus one being zero
        // shows that the duplicate row was taken out again, leaving one row.
        view.getModel().setValue("config", rule, 0);
        view.clickItem("advconbar_add");
        view.getModel().setValue("config", rule, 1);
        assertEquals("存在相同配置,请重新选择。", last(view));
        assertEquals(0, view.getModel().getEntryRowCount("entryentity") - 1);
    }

    @Test
    void saveRefusesAnEmptyRuleOrOneAnotherSchemeOfItsKindUses() {
        long rule = rule("0");
        BaseView empty = BaseView.open("bos_cbs_archi_schema", null);
        empty.clickItem("advconbar_add");
        // Save fails on a row without a rule, before any check against other schemes.
        assertFalse(empty.invokeOperation("save").isSuccess());
        assertEquals("归档规则不能为空。", last(empty));

        // The log count taken before saving marks where the save's own entry lands, so get(logs)
        // is the first entry written after it; its description carries R plus the rule id.
        int logs = AppLogs.SERVICE.all().size();
        BaseView first = scheme("bos_cbs_archi_schema", rule);
        assertTrue(first.invokeOperation("save").isSuccess());
        assertTrue(AppLogs.SERVICE.all().get(logs).getOpDescription().contains("R" + rule));
        // A second archive scheme using the same rule is refused, with a message naming R plus the
        // rule id.
        BaseView second = scheme("bos_cbs_archi_schema", rule);
        assertFalse(second.invokeOperation("save").isSuccess());
        assertEquals("R" + rule + "已被其他调度调用，请重新配置。", last(second));
        // a sync scheme checks only sync schemes
        assertTrue(scheme("bos_cbs_archi_schema_syn", rule).invokeOperation("save").isSuccess());
    }

    @Test
    void thePlanEditorBuildsTheCronAndConfirmCreatesPlanAndJob() {
        // Uses the clean variant, whose new plan number is ARCHIVE_CLN_ followed by an 8-digit and
        // a 9-digit group.
        BaseView view = scheme("bos_cbs_archi_schema_clr", rule("1"));
        Object id = view.getModel().getDataEntity().getPkValue();
        view.click("execplan");
        BaseView editor = BaseView.current();
        // With no plan yet, the editor opens in ADDNEW status; the next test checks that it opens
        // in EDIT status once a plan is saved.
        assertEquals(OperationStatus.ADDNEW, editor.getFormShowParameter().getStatus());
        assertTrue(((String) editor.getModel().getValue("number")).matches("ARCHIVE_CLN_\\d{8}-\\d{9}"));
        editor.getModel().setValue("repeatmode", "d");
        editor.getModel().setValue("cyclenum", 2);
        assertTrue(((String) editor.getModel().getValue("plan")).matches("0 \\d+ \\d+ \\*/2 \\* \\?"));
        // A start later than the end is refused and the editor stays open, so the dates can still
        // be corrected.
        editor.getModel().setValue("starttime", "2099-02-01");
        editor.getModel().setValue("endtime", "2099-01-01");
        editor.click("btnconfirm");
        assertEquals("开始时间不能晚于失效时间。", last(editor));
        assertFalse(editor.isClosed());

        // With the start moved before the end, confirm closes the editor and fills scheduleplanid.
        // The schedule row keeps the repeat mode. The job's params hold the scheme id as JSON,
        // e.g. {"ArchiveSchemaId":123} for pk 123.
        editor.getModel().setValue("starttime", "2098-01-01");
        editor.click("btnconfirm");
        assertTrue(editor.isClosed());
        String planId = (String) view.getModel().getValue("scheduleplanid");
        assertEquals("d", value("select frepeatmode from t_sch_schedule where fid = ?", planId));
        Object job = value("select fjob from t_sch_schedule where fid = ?", planId);
        assertEquals("{\"ArchiveSchemaId\":" + id + "}", value("select cast(fparams as varchar) from t_sch_job where fid = ?", job));
        assertTrue(((String) view.getModel().getValue("execplan")).startsWith("事件将于2098-01-01"));
    }

    @Test
    void editingAPlanUpdatesTheScheduleAndAnUnsavedSchemeDropsItsPlanOnClose() {
        BaseView view = scheme("bos_cbs_archi_schema", rule("0"));
        plan(view, "d", 1);
        // Saving before reopening the editor makes it open in EDIT status on the same plan id held
        // in schplanid.
        view.invokeOperation("save");
        String planId = (String) view.getModel().getValue("scheduleplanid");
        view.click("execplan");
        BaseView editor = BaseView.current();
        assertEquals(OperationStatus.EDIT, editor.getFormShowParameter().getStatus());
        assertEquals(planId, editor.getModel().getValue("schplanid"));
        // Confirming in EDIT status updates the existing schedule row and its name row in
        // t_sch_schedule_l, rather than creating another plan.
        editor.getModel().setValue("repeatmode", "h");
        editor.getModel().setValue("name", "每小时");
        editor.click("btnconfirm");
        assertEquals("h", value("select frepeatmode from t_sch_schedule where fid = ?", planId));
        assertEquals("每小时", value("select fname from t_sch_schedule_l where fid = ?", planId));

        // Here a scheme gets a plan but is never saved. Closing it deletes both that plan's
        // schedule row and its job row, so nothing is left behind for a scheme that does not
        // exist.
        BaseView unsaved = scheme("bos_cbs_archi_schema", rule("0"));
        plan(unsaved, "n", 1);
        String abandoned = (String) unsaved.getModel().getValue("scheduleplanid");
        Object job = value("select fjob from t_sch_schedule where fid = ?", abandoned);
        unsaved.close();
        assertNull(value("select fid from t_sch_schedule where fid = ?", abandoned));
        assertNull(value("select fid from t_sch_job where fid = ?", job));
    }

    @Test
    void enableNeedsArchivingASavedSchemeAndAPlanAndRunsAOneOffPlanAtOnce() {
        long rule = rule("0");
        BaseView view = scheme("bos_cbs_archi_schema", rule);
        // Enable checks in order that archiving is switched on, that the scheme is saved and that
        // a plan exists; each step clears one check so the next message shows.
        System.setProperty("archive.enable", "false");
        assertFalse(view.invokeOperation("enable").isSuccess());
        assertEquals("请先开启数据归档配置。", last(view));
        System.setProperty("archive.enable", "true");
        assertFalse(view.invokeOperation("enable").isSuccess());
        assertEquals("请先保存数据。", last(view));
        view.invokeOperation("save");
        assertFalse(view.invokeOperation("enable").isSuccess());
        assertEquals("执行计划不能为空。", last(view));

        // With a one-off plan, enable succeeds, and runDispatched carries out the dispatched run
        // at once. The scheme then reads as enabled, and a task for the rule exists.
        plan(view, "n", 1);
        assertTrue(view.invokeOperation("enable").isSuccess());
        ScheduleService.getInstance().runDispatched();
        assertEquals("1", value("select fenable from t_cbs_archi_schema where fid = ?", view.getModel().getDataEntity().getPkValue()));
        assertEquals(rule, ((Number) value("select fconfigid from t_cbs_archi_task where fid = ?", taskOf(rule))).longValue());
    }

    @Test
    void runNowRefusesADisabledSchemeAndDispatchesThePlansJobs() throws Exception {
        long rule = rule("2");
        // The rule's target type is set to jdbc, and the run below ends with the cross info naming
        // the sync_jdbc route.
        DB.execute(DBRoute.basedata, "update t_cbs_archi_config set ftarget_type = 'jdbc' where fid = ?", new Object[]{rule});
        long bill = bill();
        BaseView view = scheme("bos_cbs_archi_schema_syn", rule);
        plan(view, "d", 1);
        view.invokeOperation("save");
        // Run-now on a scheme that is not enabled is refused.
        view.invokeOperation("execute");
        assertEquals("请先启用该调度计划。", last(view));
        // Enabling a daily plan dispatches nothing to run now, so no task for the rule exists yet.
        view.invokeOperation("enable");
        ScheduleService.getInstance().runDispatched();
        assertNull(value("select fid from t_cbs_archi_task where fconfigid = ?", rule));

        int logs = AppLogs.SERVICE.all().size();
        // Run-now dispatches the plan's jobs. Its log entry is named as a manual run, and it
        // produces a DATASYNC task that must end as finished.
        view.invokeOperation("execute");
        ScheduleService.getInstance().runDispatched();
        assertEquals("调度作业已执行，请稍后查询运行日志列表。", last(view));
        assertEquals("手工执行", AppLogs.SERVICE.all().get(logs).getOpName());
        assertEquals("DATASYNC", value("select ftasktype from t_cbs_archi_task where fid = ?", taskOf(rule)));
        assertEquals("finished", awaitTask(taskOf(rule), "finished", "failed"));
        // Syncing keeps the source bill in place, and its line can be read back from the sync_jdbc
        // route.
        assertEquals("B" + bill, value("select fbillno from t_archtest_bill where fid = ?", bill));
        assertEquals("sync_jdbc", value("select farchiveroute from t_cbs_archi_cross_info where ftaskid = ?", taskOf(rule)));
        try (Connection conn = TableManager.get().open(DBRoute.of("sync_jdbc"));
             ResultSet rs = conn.createStatement().executeQuery("select fitem from t_archtest_bill_line where fid = " + bill)) {
            assertTrue(rs.next());
        }
    }
}
