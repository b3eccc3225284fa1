/*
 * Tests the clean and sync rule forms: the condition editor with its field grid, a condition given
 * as a custom plugin class, the sync rule's target type, and the guards on the clean and sync
 * lists. Each test resets to the bill sets. lastLog reads the newest application log entry, so
 * each check that uses it relies on the operation just run having written that entry.
 */
package kd.bos.cbs.plugin.archive;

import static kd.bos.cbs.plugin.archive.ArchiveTestSupport.HEAD;
import static kd.bos.cbs.plugin.archive.ArchiveTestSupport.LINE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.AppLogs;

/** Conditions, clean and sync rules and their lists. */
class ArchiveCleanSyncTest {
    @AfterEach
    void clearSettings() {
        ArchiveTestSupport.clearSettings();
    }

    @BeforeEach
    void reset() {
        ArchiveTestSupport.resetWithBillSets();
    }

    /**
     * Returns the description of the last entry in AppLogs; on an empty log, get(-1) throws
     * IndexOutOfBoundsException.
     */
    static String lastLog() {
        return AppLogs.SERVICE.all().get(AppLogs.SERVICE.all().size() - 1).getOpDescription();
    }

    @Test
    void theConditionFormOffersTheFieldsAndACustomPluginClass() {
        BaseView clean = BaseView.open("bos_cbs_archi_clean", null);
        clean.f7("billset", HEAD);
        // Once a bill is picked, a clean rule's moving type is "1"; a sync rule is stored with
        // "2", as the sync test shows.
        assertEquals("1", clean.getModel().getValue("movingtype"));
        clean.click("conditiondesc");
        BaseView form = BaseView.current();
        FilterGrid grid = form.getControl("filtergridap");
        assertTrue(grid.getFilterFieldKeys().containsAll(Arrays.asList("bizdate", "customer.number", "amount")));
        // The grid opens with one row already set on bizdate.
        assertEquals("bizdate", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getFieldName());
        // A between value is written "from,to", and the description renders it as two comparisons
        // joined by AND.
        grid.addRow("bizdate", "between", "2023-01-01,2023-12-31");
        form.click("btn_ok");
        assertEquals("bizdate >= 2023-01-01 AND bizdate <= 2023-12-31", clean.getModel().getValue("conditiondesc"));
        clean.click("conditiondesc");
        FilterGrid reopened = BaseView.current().getControl("filtergridap");
        // Reopening restores the added row at index 1, after the preset row, with both of its
        // values.
        assertEquals(2, reopened.getFilterGridState().getFilterCondition().getFilterRow().get(1).getValue().size());
        // Closing without confirming leaves the rule's condition as it was.
        BaseView.current().close();

        // With filter type custom, the editor asks for a plugin class name in place of grid rows.
        clean.getModel().setValue("filtertype", "custom");
        clean.click("conditiondesc");
        form = BaseView.current();
        form.getModel().setValue("archiveplugin", "java.lang.String");
        form.click("btn_ok");
        // A class that does not implement ArchivePlugin is refused and the editor stays open, so
        // the same form takes the next value.
        assertTrue(form.getMessages().contains("java.lang.String需要实现ArchivePlugin类"));
        form.getModel().setValue("archiveplugin", TestArchivePlugin.class.getName());
        form.click("btn_ok");
        // A custom condition is stored as a JSON object with the single key custom, and its
        // description uses the prefix customClass:.
        assertEquals("{\"custom\":\"" + TestArchivePlugin.class.getName() + "\"}", clean.getModel().getValue("condition"));
        assertEquals("customClass:" + TestArchivePlugin.class.getName(), clean.getModel().getValue("conditiondesc"));
        assertTrue(clean.invokeOperation("save").isSuccess());
        assertEquals("CleanNumber:" + HEAD + "\nCleanCondition:customClass:" + TestArchivePlugin.class.getName(),
                lastLog().substring(lastLog().indexOf("CleanNumber:")));

        clean.f7("billset", LINE);
        // Picking another bill resets the condition to an empty string, so a condition made for
        // one bill does not carry over.
        assertEquals("", clean.getModel().getValue("condition"));
    }

    @Test
    void aSyncRuleKeepsItsTargetType() {
        BaseView sync = BaseView.open("bos_cbs_archi_sync", null);
        // The combo offers exactly jdbc and es, in that order.
        assertEquals(Arrays.asList("jdbc", "es"), sync.<ComboEdit>getControl("target_type").getComboItems().stream()
                .map(ComboItem::getValue).collect(Collectors.toList()));
        sync.f7("billset", LINE);
        sync.getModel().setValue("target_type", "es");
        ArchiveTestSupport.condition(sync, "bizdate", "<=", "2024-01-01");
        Object pk = ArchiveTestSupport.save(sync);
        // Sync rules go to the same t_cbs_archi_config table as other rules, marked by moving type
        // "2".
        assertEquals("2", ArchiveTestSupport.column("t_cbs_archi_config", "fmovingtype", pk));
        assertEquals("es", BaseView.open("bos_cbs_archi_sync", pk).getModel().getValue("target_type"));
    }

    @Test
    void theListsShowTheirKindAndKeepRulesThatRunOrAreUsed() {
        BaseView clean = BaseView.open("bos_cbs_archi_clean", null);
        clean.f7("billset", HEAD);
        ArchiveTestSupport.condition(clean, "bizdate", "<=", "2024-01-01");
        Object cleanPk = ArchiveTestSupport.save(clean);
        BaseView sync = BaseView.open("bos_cbs_archi_sync", null);
        sync.f7("billset", LINE);
        ArchiveTestSupport.condition(sync, "bizdate", "<=", "2024-01-01");
        ArchiveTestSupport.save(sync);

        ListView list = (ListView) BaseView.openList("bos_cbs_archi_clean");
        // Both rules share one table, yet each list shows only its own kind: one clean row here
        // and one sync row on the next check.
        assertEquals(1, list.getBillList().getRows().size());
        assertEquals(cleanPk, list.getBillList().getRows().get(0).getPkValue());
        assertEquals(1, ((ListView) BaseView.openList("bos_cbs_archi_sync")).getBillList().getRows().size());
        // With archiving switched off, disable is refused with the message that archiving is not
        // enabled.
        System.setProperty("archive.enable", "false");
        list.selectRows(0);
        assertFalse(list.invokeOperation("disable").isSuccess());
        assertTrue(list.getMessages().contains("归档功能未启用。"));

        // A fake executing task for the clean rule blocks delete; the row is removed right after
        // so the later steps are not blocked by it.
        DB.update(DBRoute.basedata, "insert into t_cbs_archi_task (fid, fconfigid, ftaskstatus) values (1, ?, 'executing')", new Object[]{cleanPk});
        assertFalse(list.invokeOperation("delete").isSuccess());
        assertTrue(list.getMessages().contains(HEAD + "配置正在后台调度任务中运行，不允许操作。"));
        DB.update(DBRoute.basedata, "delete from t_cbs_archi_task", null);

        // A test plan that refers to the rule through its clean field blocks delete with a
        // reference message, and once the plan is deleted the delete succeeds.
        BaseView plan = BaseView.open("cbstest_archi_plan", null);
        plan.f7("clean", cleanPk);
        ArchiveTestSupport.save(plan);
        list.selectRows(0);
        assertFalse(list.invokeOperation("delete").isSuccess());
        assertTrue(list.getMessages().contains("删除出错\n" + HEAD + ": 存在引用不能被删除，“归档测试方案”的字段“清除规则”引用了此资料数据。"));
        plan.invokeOperation("delete");
        list.selectRows(0);
        assertTrue(list.invokeOperation("delete").isSuccess());
        // The delete log ends with a tab-separated header line followed by one row holding the pk
        // and the number.
        assertTrue(lastLog().endsWith("CleanRuleId:\tCleanNumber:\n" + cleanPk + "\t" + HEAD + "\n"), lastLog());
    }
}
