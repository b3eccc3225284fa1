/*
 * Checks the anti-archiving list opened on one entity record. It shows that record's archived
 * bills, and after a Yes it moves a chosen bill back to the live table. While archiving is off the
 * action is refused and nothing moves.
 */
package kd.bos.cbs.plugin.archive;

import static kd.bos.cbs.plugin.archive.AfterArchivingTestSupport.ARCHIVE;
import static kd.bos.cbs.plugin.archive.AfterArchivingTestSupport.BILL;
import static kd.bos.cbs.plugin.archive.AfterArchivingTestSupport.ROUTE;
import static kd.bos.cbs.plugin.archive.AfterArchivingTestSupport.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

class AntiArchivingTemplateListPluginTest {
    @Test
    void showsTheArchiveRowsOfAnEntityListAndUndoesTheChosenOnes() throws Exception {
        Host.start();
        AfterArchivingTestSupport.reset();
        // Two bills archived under task 1, leaving two rows in the archive copy.
        long record = AfterArchivingTestSupport.archived(1L, "C-1", "C-2");
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(BILL);
        param.addCustPlugin("kd.bos.cbs.plugin.archive.list.AntiArchivingTemplateListPlugin");
        // id, entityNumber and archiveRoute tell the list which record and which route to read.
        param.setCustomParam("id", record);
        param.setCustomParam("entityNumber", BILL);
        param.setCustomParam("archiveRoute", ROUTE);
        ListView list = (ListView) BaseView.open(param, null);
        assertEquals(2, list.getBillList().getRows().size());

        // Confirming for row 1 brings C-2 back: it is live again, one row stays archived, and the
        // list drops to one row.
        list.selectRows(1);
        list.clickItem("anti_archiving");
        list.answer(MessageBoxResult.Yes);
        assertEquals(1, count(DBRoute.basedata, "SELECT COUNT(*) FROM t_archi_test_bill WHERE fbillno = 'C-2'"));
        assertEquals(1, count(ARCHIVE, "SELECT COUNT(*) FROM t_archi_test_bill_a1"));
        assertEquals(1, list.getBillList().getRows().size());

        // With archiving off the action only shows a message, and the archive copy keeps its row.
        System.setProperty("archive.enable", "false");
        list.selectRows(0);
        list.clickItem("anti_archiving");
        assertTrue(list.getMessages().contains("归档功能未启用。"));
        assertEquals(1, count(ARCHIVE, "SELECT COUNT(*) FROM t_archi_test_bill_a1"));
    }
}
