/*
 * Drives the clean-scheme list. Schemes are saved through the edit form, then selected in the
 * list, where enable, run-now and delete act on the selected row. Each list operation refreshes
 * the list and clears the selection, so the tests call select again before the next operation.
 * Delete is checked to remove the scheme together with its schedule, job and t_cbs_archi_sch rows.
 */
package kd.bos.cbs.plugin.archive.list;

import static kd.bos.cbs.plugin.archive.ArchiveSchemeTestSupport.awaitTask;
import static kd.bos.cbs.plugin.archive.ArchiveSchemeTestSupport.plan;
import static kd.bos.cbs.plugin.archive.ArchiveSchemeTestSupport.rule;
import static kd.bos.cbs.plugin.archive.ArchiveSchemeTestSupport.scheme;
import static kd.bos.cbs.plugin.archive.ArchiveSchemeTestSupport.taskOf;
import static kd.bos.cbs.plugin.archive.ArchiveSchemeTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.server.ScheduleService;

class ArchiveSchemaListPluginTest {
    /** A saved clean scheme with a one-off plan, not enabled; its id. */
    private static Object savedScheme(long rule) {
        BaseView view = scheme("bos_cbs_archi_schema_clr", rule);
        plan(view, "n", 1);
        // Saving with a plan set writes the plan id into t_cbs_archi_schema, which the delete test
        // reads back.
        view.invokeOperation("save");
        view.close();
        return view.getModel().getDataEntity().getPkValue();
    }

    private static ListView listWith(Object pk) {
        ListView list = (ListView) BaseView.openList("bos_cbs_archi_schema_clr");
        select(list, pk);
        return list;
    }

    /** Selects the scheme's row (an operation refreshes the list and clears the selection). */
    private static void select(ListView list, Object pk) {
        // Counts rows by hand because selectRows takes a row index while only the pk is known; a
        // pk on no row selects nothing.
        int row = 0;
        for (DynamicObject r : list.getBillList().getRows()) {
            if (r.getPkValue().equals(pk)) {
                list.selectRows(row);
            }
            row++;
        }
    }

    private static String last(BaseView view) {
        List<String> messages = view.getMessages();
        // Throws IndexOutOfBoundsException when the view has shown no message, unlike the edit
        // test's helper, which returns null.
        return messages.get(messages.size() - 1);
    }

    @Test
    void theArchiveSchemeListIsLicensed() {
        // The archive scheme list returns null from openList even after a rule has been saved.
        rule("0");
        assertNull(BaseView.openList("bos_cbs_archi_schema"));
    }

    @Test
    void enablingFromTheListRunsAOneOffPlanOnceEnabledAndRunNowNeedsAnEnabledRule() {
        long rule = rule("1");
        Object pk = savedScheme(rule);
        ListView list = listWith(pk);
        // Enabling from the list with a one-off plan creates a DATACLEAN task for the rule once
        // the dispatched run is processed.
        assertTrue(list.invokeOperation("enable").isSuccess());
        ScheduleService.getInstance().runDispatched();
        assertEquals("DATACLEAN", value("select ftasktype from t_cbs_archi_task where fid = ?", taskOf(rule)));

        // Switching the rule off directly in the database makes run-now from the list report that
        // the rule is not enabled.
        DB.execute(DBRoute.basedata, "update t_cbs_archi_config set fenable = '0' where fid = ?", new Object[]{rule});
        select(list, pk);
        list.invokeOperation("execute");
        assertEquals("规则未启用。", last(list));
    }

    @Test
    void deletingIsRefusedWhileATaskRunsAndThenTakesThePlanAlong() {
        long rule = rule("1");
        Object pk = savedScheme(rule);
        // The plan id and its job are read before deletion so that their removal can be checked
        // afterwards.
        String planId = (String) value("select fscheduleplanid from t_cbs_archi_schema where fid = ?", pk);
        Object job = value("select fjob from t_sch_schedule where fid = ?", planId);
        assertNotNull(value("select fid from t_cbs_archi_sch where fschplanid = ?", planId));
        ListView list = listWith(pk);
        list.invokeOperation("enable");
        ScheduleService.getInstance().runDispatched();
        awaitTask(taskOf(rule), "finished");
        // The task first runs to completion, then its status is set by hand. While it is marked
        // failed, delete is refused with the running-task message; once it is marked finished,
        // delete goes through.
        DB.execute(DBRoute.basedata, "update t_cbs_archi_task set ftaskstatus = 'failed' where fid = ?", new Object[]{taskOf(rule)});
        select(list, pk);
        list.invokeOperation("delete");
        assertTrue(last(list).endsWith("调度任务正在运行，无法删除。"));

        DB.execute(DBRoute.basedata, "update t_cbs_archi_task set ftaskstatus = 'finished' where fid = ?", new Object[]{taskOf(rule)});
        select(list, pk);
        // A successful delete removes the scheme row, its schedule, its job and the plan's
        // t_cbs_archi_sch row.
        assertTrue(list.invokeOperation("delete").isSuccess());
        assertNull(value("select fid from t_cbs_archi_schema where fid = ?", pk));
        assertNull(value("select fid from t_sch_schedule where fid = ?", planId));
        assertNull(value("select fid from t_sch_job where fid = ?", job));
        assertNull(value("select fid from t_cbs_archi_sch where fschplanid = ?", planId));
    }
}
