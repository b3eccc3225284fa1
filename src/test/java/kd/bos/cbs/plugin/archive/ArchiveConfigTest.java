/*
 * Tests the archive rule form bos_cbs_archi_config. It checks which bills can be picked, which
 * archive database a rule may use, and the condition written to the save log. It also covers log
 * entities limited to an operation-time condition, the base data entry filled from the bill's
 * route, and the guards on enable and disable. rule opens a new rule and picks a bill through F7;
 * every test starts from resetWithBillSets.
 */
package kd.bos.cbs.plugin.archive;

import static kd.bos.cbs.plugin.archive.ArchiveTestSupport.HEAD;
import static kd.bos.cbs.plugin.archive.ArchiveTestSupport.LINE;
import static kd.bos.cbs.plugin.archive.ArchiveTestSupport.LOG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.base.BaseView;
import kd.bos.standin.AppLogs;

/** Archive rules: the bill and database, the base data along and the rule's state. */
class ArchiveConfigTest {
    @AfterEach
    void clearSettings() {
        ArchiveTestSupport.clearSettings();
    }

    @BeforeEach
    void reset() {
        ArchiveTestSupport.resetWithBillSets();
    }

    /**
     * The pick can be refused, in which case billset stays null and the view holds the message.
     */
    static BaseView rule(String bill) {
        BaseView view = BaseView.open("bos_cbs_archi_config", null);
        view.f7("billset", bill);
        return view;
    }

    @Test
    void aRuleTakesItsBillsDatabaseAndLogsItsCondition() {
        ArchiveTestSupport.cascade(HEAD, null, null);
        ArchiveTestSupport.cascade(LINE, HEAD, "headno");
        // A rule with no bill cannot be saved.
        assertFalse(BaseView.open("bos_cbs_archi_config", null).invokeOperation("save").isSuccess());
        BaseView child = rule(LINE);
        // LINE is a cascade child, so picking it is refused and billset stays null.
        assertNull(child.getModel().getValue("billset"));
        assertTrue(child.getMessages().get(0).startsWith("单据[" + LINE + "]是级联配置子单据"));

        // Two archive databases on different application routes; the group picker offers only the
        // one on HEAD's route.
        Object archive = ArchiveTestSupport.database("db_scm", "scm_archive");
        Object other = ArchiveTestSupport.database("db_fi", "fi_archive");
        BaseView view = rule(HEAD);
        assertEquals(HEAD, view.getModel().getValue("entitynumber"));
        List<Object> offered = view.f7("group", null).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(java.util.Collections.singletonList(archive), offered);
        // Setting the group directly skips the picker's filter, and it is the save that then
        // catches the mismatch.
        view.getModel().setValue("group", other);
        ArchiveTestSupport.condition(view, "bizdate", "<=", "2024-01-01");
        assertEquals("bizdate <= 2024-01-01", view.getModel().getValue("conditiondesc"));
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.getMessages().contains("归档库不匹配，请选择改表单所属应用归档库。"));

        view.getModel().setValue("group", archive);
        assertTrue(view.invokeOperation("save").isSuccess());
        String log = AppLogs.SERVICE.all().get(AppLogs.SERVICE.all().size() - 1).getOpDescription();
        // The log tail holds the database number, the rule number and the condition description,
        // one per line.
        assertTrue(log.endsWith("ArchivePlan:db_scm\nArchiveConfigNumber:" + HEAD + "\nArchiveCondition:bizdate <= 2024-01-01"), log);

        // Moving type "1" hides the group field and clears its value.
        view.getModel().setValue("movingtype", "1");
        assertFalse(view.isVisible("group"));
        assertNull(view.getModel().getValue("group"));
    }

    @Test
    void aLogRuleArchivesByAnOperationTimeRangeOnly() {
        // archive.log.entities names the log entities, so LOG's rule goes through the log checks.
        System.setProperty("archive.log.entities", LOG);
        ArchiveTestSupport.database("db_cur", "cur_database");
        BaseView view = rule(LOG);
        view.f7("group", "db_cur");
        view.click("conditiondesc");
        BaseView condition = BaseView.current();
        // For a log entity, opdate is the only field the grid offers.
        assertEquals(java.util.Collections.singletonList("opdate"),
                ((kd.bos.form.control.FilterGrid) condition.getControl("filtergridap")).getFilterFieldKeys());
        condition.close();
        // Saving with no condition is refused.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.getMessages().contains("未设置条件或条件值，请重新配置归档条件。"));
        ArchiveTestSupport.condition(view, "opdate", ">", "2024-01-01");
        // An opdate condition with ">" fails the log rule check, while "<=" on the same date
        // passes, so a log rule only archives up to a point in time.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.getMessages().get(view.getMessages().size() - 1).startsWith("日志表单归档规则校验失败"));
        ArchiveTestSupport.condition(view, "opdate", "<=", "2024-01-01");
        assertTrue(view.invokeOperation("save").isSuccess());
    }

    @Test
    void theBillsBaseDataOnItsRouteComeAlongAndCustomRowsAreChecked() {
        ArchiveTestSupport.cascade(HEAD, null, null);
        ArchiveTestSupport.cascade(LINE, HEAD, "headno");
        BaseView view = rule(HEAD);
        // Opening HEAD's rule fills the entry with the base data on its route, customer then
        // material.
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("cbstest_archi_customer", view.getModel().getValue("bdnumber", 0));
        assertEquals("cbstest_archi_material", view.getModel().getValue("bdnumber", 1));

        view.rowClick("entryentity", 0);
        // Rows filled in from the route cannot be deleted; only rows added by hand can.
        assertFalse(view.invokeOperation("deleteentry").isSuccess());
        assertTrue(view.getMessages().contains("非自定义的基础资料不能删除。"));

        view.invokeOperation("newentry");
        view.rowClick("entryentity", 2);
        view.f7("bd", "cbstest_archi_customer");
        // A base data already in the entry is refused and clears bd to null and bdname to an empty
        // string; currency, on another route, is refused too.
        assertNull(view.getModel().getValue("bd", 2));
        assertEquals("", view.getModel().getValue("bdname", 2));
        assertTrue(view.getMessages().contains("基础资料已存在，请重新选择。"));
        view.f7("bd", "cbstest_archi_currency");
        assertNull(view.getModel().getValue("bd", 2));
        assertTrue(view.getMessages().contains("只能选择同一应用库下的基础资料，请重新选择。"));

        view.rowClick("entryentity", 0);
        // The time attribute chooser for the customer row lists one field, and choosing it writes
        // "created".
        view.click("timeattr");
        BaseView fields = BaseView.current();
        assertEquals(1, fields.getModel().getEntryRowCount("entryentity"));
        fields.getModel().setValue("fieldchoose", true, 0);
        fields.click("btnok");
        assertEquals("created", view.getModel().getValue("timeattr", 0));
    }

    @Test
    void enablingNeedsASavedRuleWithADatabaseAndARunningRuleStays() {
        ArchiveTestSupport.database("db_scm", "scm_archive");
        BaseView view = rule(HEAD);
        // Enable is refused until the rule has been saved.
        assertFalse(view.invokeOperation("enable").isSuccess());
        assertTrue(view.getMessages().contains("请先保存配置。"));

        // A rule with moving type "1" saves without a database, but after switching to "0" enable
        // needs one.
        view.getModel().setValue("movingtype", "1");
        ArchiveTestSupport.condition(view, "bizdate", "<=", "2024-01-01");
        assertTrue(view.invokeOperation("save").isSuccess());
        view.getModel().setValue("movingtype", "0");
        assertFalse(view.invokeOperation("enable").isSuccess());
        assertTrue(view.getMessages().contains("请先关联归档库，再启用归档规则。"));

        view.f7("group", "db_scm");
        // A successful enable writes fenable "1".
        assertTrue(view.invokeOperation("enable").isSuccess());
        Object pk = view.getModel().getDataEntity().getPkValue();
        assertEquals("1", ArchiveTestSupport.column("t_cbs_archi_config", "fenable", pk));
        // A task for this rule in status executing blocks disable.
        DB.update(DBRoute.basedata, "insert into t_cbs_archi_task (fid, fconfigid, ftaskstatus) values (1, ?, 'executing')", new Object[]{pk});
        assertFalse(view.invokeOperation("disable").isSuccess());
        assertTrue(view.getMessages().contains("调度任务正在运行该配置，不允许操作。"));

        // From the cascade side, a bill with an enabled rule cannot be given a cascade.
        BaseView cascade = BaseView.open("bos_cbs_archi_cascade", null);
        cascade.f7("billset", HEAD);
        assertFalse(cascade.invokeOperation("save").isSuccess());
        assertTrue(cascade.getMessages().contains("单据[" + HEAD + "]已配置启用归档规则，请先禁用该单据的归档规则再添加级联配置。"));
    }
}
