/*
 * Tests the archive log list: rows are listed newest first, and the clear button deletes every row
 * only when the confirmation is answered Yes, after which the list is empty and the clearing is
 * written to the application log.
 */
package kd.bos.cbs.plugin.archive;

import static kd.bos.cbs.plugin.archive.AfterArchivingTestSupport.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.AppLogs;

class ArchiveLogListPluginTest {
    @Test
    void listsTheNewestFirstAndClearsOnlyOnYes() {
        ListView list = (ListView) BaseView.openList("bos_cbs_archi_log");
        // The rows are inserted after the list opens, so a refresh is needed before they show.
        DB.execute(DBRoute.basedata, "INSERT INTO t_cbs_archi_log (fid, fmessage) VALUES (1, 'first'), (2, 'second')");
        list.refresh();
        // The row with the higher fid comes first.
        assertEquals("second", list.getBillList().getRows().get(0).getString("message"));

        list.clickItem("bar_clear");
        // Answering No keeps both rows.
        list.answer(MessageBoxResult.No);
        assertEquals(2, count(DBRoute.basedata, "SELECT COUNT(*) FROM t_cbs_archi_log"));
        list.clickItem("bar_clear");
        list.answer(MessageBoxResult.Yes);
        assertEquals(0, count(DBRoute.basedata, "SELECT COUNT(*) FROM t_cbs_archi_log"));
        assertEquals(0, list.getBillList().getRows().size());
        assertTrue(AppLogs.SERVICE.all().stream().anyMatch(l -> "清除数据".equals(l.getOpName()) && "bos_cbs_archi_log".equals(l.getBizObjID())));
    }
}
