/*
 * Drives the base-data sync config list for a goods record synced to bizdb1. It follows the status
 * column through RUNNING, SUCCESS, FAILED and UNCONFIG. It checks the enable, disable, resync and
 * delete buttons, and the check form that lists rows missing on the target and repairs them. Each
 * test starts from a fresh config made by BdsyncTestSupport, and status() refreshes the list
 * before reading row 0.
 */
package kd.bos.cbs.plugin.bdsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.db.DBRoute;
import kd.bos.dts.service.DtsService;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.AppLogs;

class BdsyncConfigListPluginTest {
    static String status(ListView list) {
        list.getBillList().refreshData();
        // Row 0 is selected again after the refresh so that the buttons clicked next act on it.
        list.selectRows(0);
        return list.getBillList().getRows().get(0).getString("syncstatus");
    }

    @Test
    void statusRunsFromRunningToSyncedAndItsLinkOpensTheDetailOrTellsIt() {
        BdsyncTestSupport.newConfig("BL-1").close();
        // With sync on, the saved config shows RUNNING until DtsService.runOnce copies the goods
        // row to bizdb1. While running, its link opens the status detail form; once synced, the
        // link only shows a message.
        System.setProperty("dts.sync.enable", "true");
        ListView list = BdsyncTestSupport.list();
        assertEquals("RUNNING", status(list));
        assertEquals("t_cbstest_goods", list.getBillList().getRows().get(0).getString("relationtableinfo"));
        list.link("syncstatus", 0);
        assertEquals("dts_status_detail", BaseView.current().getFormShowParameter().getFormId());
        BaseView.current().close();

        DtsService.runOnce();
        assertEquals("SUCCESS", status(list));
        assertEquals(1, BdsyncTestSupport.count(DBRoute.of("bizdb1"), "select count(*) from t_cbstest_goods where fnumber = 'BL-1'"));
        list.link("syncstatus", 0);
        assertTrue(list.getMessages().contains("已同步。"));

        // Dropping a column from the target table makes the resync fail, and the failure link
        // opens the check form naming FQTY without the repair button. The finally block drops the
        // target table whatever the assertions do.
        kd.bos.db.DB.execute(DBRoute.of("bizdb1"), "alter table t_cbstest_goods drop column fqty");
        try {
            list.clickItem("resync");
            assertEquals("FAILED", status(list));
            list.link("syncstatus", 0);
            BaseView failure = BaseView.current();
            assertEquals("cbs_bdsync_check", failure.getFormShowParameter().getFormId());
            assertTrue(((String) failure.getModel().getValue("errormessages")).toUpperCase().contains("FQTY"));
            assertFalse(failure.isVisible("checkrepair"));
            failure.close();
        } finally {
            kd.bos.db.DB.execute(DBRoute.of("bizdb1"), "drop table t_cbstest_goods");
        }
        list.close();
    }

    @Test
    void disableEnableResyncAndDeleteKeepTheSyncConfigInStep() {
        BdsyncTestSupport.newConfig("BL-2").close();
        ListView list = BdsyncTestSupport.list();
        // Disable switches off the bizdb1 row in t_dts_datasyncconfig and the status becomes
        // UNCONFIG; resync on a disabled config is refused and writes no log.
        list.clickItem("disable");
        assertEquals(0, BdsyncTestSupport.count(DBRoute.basedata, "select count(*) from t_dts_datasyncconfig where fenable = '1' and fregion = 'bizdb1'"));
        assertEquals("UNCONFIG", status(list));
        int logs = AppLogs.SERVICE.all().size();
        list.clickItem("resync");
        assertTrue(list.getMessages().contains("配置未启用，无法重新同步。"));
        assertEquals(logs, AppLogs.SERVICE.all().size());

        // After enable, resync succeeds, adds exactly one log entry and copies BL-2 to bizdb1.
        list.clickItem("enable");
        assertEquals(1, BdsyncTestSupport.count(DBRoute.basedata, "select count(*) from T_CBS_BDSYNCCONFIG where fenable = '1'"));
        list.clickItem("resync");
        assertTrue(list.getMessages().contains("重新同步成功。"));
        assertEquals(logs + 1, AppLogs.SERVICE.all().size());
        assertEquals(1, BdsyncTestSupport.count(DBRoute.of("bizdb1"), "select count(*) from t_cbstest_goods where fnumber = 'BL-2'"));

        // Delete removes the list row and the basetablebroadcast rows in t_dts_datasyncconfig.
        list.clickItem("delete");
        assertEquals(0, BdsyncTestSupport.count(DBRoute.basedata, "select count(*) from t_dts_datasyncconfig where fbusinesstype = 'basetablebroadcast'"));
        assertTrue(list.getBillList().getRows().isEmpty());
        list.close();
    }

    @Test
    void checkListsTheRowsMissingOnTheTargetAndRepairCopiesThem() {
        BdsyncTestSupport.newConfig("BL-3").close();
        ListView list = BdsyncTestSupport.list();
        // Resync first fills the target so the first check passes. Deleting the goods row on
        // bizdb1 then makes check open a form listing the table and BL-3.
        list.clickItem("resync");
        list.clickItem("check");
        assertTrue(list.getMessages().contains("校验成功。"));

        kd.bos.db.DB.execute(DBRoute.of("bizdb1"), "delete from t_cbstest_goods where fnumber = 'BL-3'");
        list.clickItem("check");
        BaseView check = BaseView.current();
        assertEquals("cbs_bdsync_check", check.getFormShowParameter().getFormId());
        String errors = (String) check.getModel().getValue("errormessages");
        assertTrue(errors.contains("表名：t_cbstest_goods") && errors.contains("BL-3") && errors.contains("目标源详情：null"), errors);
        // Repair copies the missing row back, leaving exactly one BL-3 row on the target.
        check.clickItem("checkrepair");
        assertTrue(check.getMessages().contains("修复成功。"));
        assertEquals(1, BdsyncTestSupport.count(DBRoute.of("bizdb1"), "select count(*) from t_cbstest_goods where fnumber = 'BL-3'"));
        check.close();
        list.close();
    }
}
