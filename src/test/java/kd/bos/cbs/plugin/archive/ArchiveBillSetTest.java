/*
 * Tests the bill-set form and list bos_cbs_archi_billset, with data laid out through
 * ArchiveTestSupport. Picking a bill fills its number and name. Turning sync on clears store.
 * Clean is only for log bills, and a second setting for the same bill is refused. Options lock
 * once a cascade exists. The list shows newest first, refuses new while archiving is off, and
 * deletes only bills without a cascade. Data is reset before each test and settings are cleared
 * after it.
 */
package kd.bos.cbs.plugin.archive;

import static kd.bos.cbs.plugin.archive.ArchiveTestSupport.HEAD;
import static kd.bos.cbs.plugin.archive.ArchiveTestSupport.LINE;
import static kd.bos.cbs.plugin.archive.ArchiveTestSupport.LOG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

/** Bill sets: their form and list. */
class ArchiveBillSetTest {
    @AfterEach
    void clearSettings() {
        ArchiveTestSupport.clearSettings();
    }

    @BeforeEach
    void reset() {
        ArchiveTestSupport.reset();
    }

    @Test
    void pickingABillFillsItLocksCleanAndTheOptionsActAsOne() {
        BaseView view = BaseView.open("bos_cbs_archi_billset", null);
        view.f7("entitynumber", HEAD);
        // Picking the entity copies its number and name onto the form.
        assertEquals(HEAD, view.getModel().getValue("number"));
        assertEquals("归档测试订单", view.getModel().getValue("name").toString());
        // Clean stays disabled for a bill not configured as a log bill.
        assertFalse(view.isEnabled("is_clean"));
        view.getModel().setValue("is_store", true);
        view.getModel().setValue("is_sync", true);
        // Turning sync on turned store off.
        assertEquals(false, view.getModel().getValue("is_store"));
        view.getModel().setValue("is_clean", true);
        // Forcing clean on anyway is rejected at save.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.getMessages().contains("非日志单据不可以选择归档清除。"));

        ArchiveTestSupport.billSet(HEAD);
        BaseView again = BaseView.open("bos_cbs_archi_billset", null);
        again.f7("entitynumber", HEAD);
        // The duplicate pick is cleared and a message names the bill.
        assertNull(again.getModel().getValue("entitynumber"));
        assertTrue(again.getMessages().contains("归档单据设置已存在：" + HEAD));
    }

    @Test
    void aLogBillWithEsLogsCannotSync() {
        // Makes LOG a log bill and turns ES log storage on; clean then opens and sync closes.
        System.setProperty("archive.log.entities", LOG);
        System.setProperty("archive.es.log.enable", "true");
        BaseView view = BaseView.open("bos_cbs_archi_billset", null);
        view.f7("entitynumber", LOG);
        assertFalse(view.isEnabled("is_sync"));
        assertTrue(view.isEnabled("is_clean"));
        view.getModel().setValue("is_sync", true);
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.getMessages().contains("ES存储日志单据不可以选择归档同步。"));
    }

    @Test
    void reopeningLocksTheOptionsOnceACascadeExists() {
        // With clean for all entities on, store stays editable until a cascade exists for the
        // bill.
        System.setProperty("archive.clean.allentity.enable", "true");
        Object pk = ArchiveTestSupport.billSet(HEAD);
        assertTrue(BaseView.open("bos_cbs_archi_billset", pk).isEnabled("is_store"));
        ArchiveTestSupport.cascade(HEAD, null, null);
        BaseView reopened = BaseView.open("bos_cbs_archi_billset", pk);
        assertFalse(reopened.isEnabled("is_store"));
        assertFalse(reopened.isEnabled("is_sync"));
    }

    @Test
    void theListShowsNewestFirstRefusesNewWhileOffAndDeletesOnlyUnusedBills() {
        ArchiveTestSupport.billSet(HEAD);
        ArchiveTestSupport.billSet(LINE);
        ArchiveTestSupport.billSet(LOG);
        ArchiveTestSupport.cascade(HEAD, null, null);
        ListView list = (ListView) BaseView.openList("bos_cbs_archi_billset");
        List<String> shown = new ArrayList<>();
        for (DynamicObject row : list.getBillList().getRows()) {
            shown.add(row.getString("number"));
        }
        // LOG, set up last, comes first.
        assertEquals(java.util.Arrays.asList(LOG, LINE, HEAD), shown);

        System.setProperty("archive.enable", "false");
        // With archiving off, new is refused with a message.
        assertFalse(list.invokeOperation("new").isSuccess());
        assertTrue(list.getMessages().contains("归档功能未启用。"));

        // the title's "%2s" pads the count to two characters
        list.selectRows(1, 2);
        // Rows 1 and 2 are LINE and HEAD. HEAD has a cascade, and the delete then fails for both:
        // 0 succeed, 2 fail, and only HEAD's reason is listed.
        assertFalse(list.invokeOperation("delete").isSuccess());
        assertTrue(list.getMessages().contains("共2条单据，删除成功0条，失败 2条。\n" + HEAD + "：已存在归档级联配置，请先删除归档级联配置再操作。"));
        // LOG and LINE have no cascade, so both go and only HEAD remains.
        list.selectRows(0, 1);
        assertTrue(list.invokeOperation("delete").isSuccess());
        assertEquals(1, list.getBillList().getRows().size());
    }
}
