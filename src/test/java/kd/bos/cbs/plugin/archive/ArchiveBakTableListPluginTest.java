/*
 * Tests the backup-table list bos_cbs_archi_tbbak, opened for one task id. It lists only that
 * task's map rows. Dropping a chosen backup table removes it and sets its map row to clean status
 * '2'. A failed drop is written to the journal and leaves the status at '0'. The second test puts
 * the map table in the archive database for a DATASYNC run and expects the list to read it from
 * there.
 */
package kd.bos.cbs.plugin.archive;

import static kd.bos.cbs.plugin.archive.AfterArchivingTestSupport.ROUTE;
import static kd.bos.cbs.plugin.archive.AfterArchivingTestSupport.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Journal;

class ArchiveBakTableListPluginTest {
    @Test
    void dropsTheChosenBackupTablesOfARun() {
        Host.start();
        // Leaves only the cross-info row of task 3000000000021, which the list is opened on.
        DB.execute(DBRoute.basedata, "DELETE FROM t_cbs_archi_cross_info");
        DB.execute(DBRoute.basedata, "INSERT INTO t_cbs_archi_cross_info (fid, ftaskid, fentitynumber, farchiveroute, ftasktype, fcleanstatus) "
                + "VALUES (1, 3000000000021, 'archi_test_bill', ?, 'ARCHIVE', '0')", new Object[]{ROUTE});
        DB.execute(DBRoute.basedata, "DROP TABLE IF EXISTS t_archi_test_bill_map");
        DB.execute(DBRoute.basedata, "CREATE TABLE t_archi_test_bill_map (fid BIGINT, ftaskid BIGINT, ftable_name VARCHAR(100), "
                + "fmap_name VARCHAR(100), fcleanstatus CHAR(1))");
        // Three map rows: two belong to the task and one to task 22, so the list shows two. 'bad
        // name' contains a space and is the target of the failed drop.
        DB.execute(DBRoute.basedata, "INSERT INTO t_archi_test_bill_map VALUES (1, 3000000000021, 't_archi_test_bill', 't_bak_21', '0'), "
                + "(2, 3000000000021, 't_archi_test_bill_e', 'bad name', '0'), (3, 22, 't_archi_test_bill', 't_bak_22', '0')");
        // Only t_bak_21 exists, so it is the table the first delete removes.
        DB.execute(DBRoute.basedata, "CREATE TABLE IF NOT EXISTS t_bak_21 (fid BIGINT)");
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("bos_cbs_archi_tbbak");
        param.setCustomParam("taskid", 3000000000021L);
        ListView list = (ListView) BaseView.open(param, null);
        assertEquals(2, list.getBillList().getRows().size());

        list.selectRows(0);
        list.clickItem("bar_delete");
        list.answer(MessageBoxResult.Yes);
        assertFalse(DB.exitsTable(DBRoute.basedata, "t_bak_21"));
        // A dropped table's map row moves to status '2' and leaves the list.
        assertEquals(1, count(DBRoute.basedata, "SELECT COUNT(*) FROM t_archi_test_bill_map WHERE fid = 1 AND fcleanstatus = '2'"));
        assertEquals(1, list.getBillList().getRows().size());

        // Empties the journal so the next take holds only this drop's entries.
        Journal.take();
        list.selectRows(0);
        // do_drop on the remaining 'bad name' row fails, and its status stays '0'.
        list.clickItem("do_drop");
        list.answer(MessageBoxResult.Yes);
        assertTrue(Journal.take().contains("error: 删除失败。"));
        assertEquals(1, count(DBRoute.basedata, "SELECT COUNT(*) FROM t_archi_test_bill_map WHERE fcleanstatus = '0'  AND ftaskid = 3000000000021"));
    }

    @Test
    void aRunOfAnotherKindKeepsItsBackupTablesInTheArchive() {
        Host.start();
        // Cross-info is not cleared here, so fid 2 must not be taken yet. This route has no
        // suffix.
        DB.execute(DBRoute.basedata, "INSERT INTO t_cbs_archi_cross_info (fid, ftaskid, fentitynumber, farchiveroute, ftasktype, fcleanstatus) "
                + "VALUES (2, 3000000000023, 'archi_test_bill', 'scm_archive', 'DATASYNC', '0')");
        // The map table lives in the archive database this time; the list must read it there to
        // find t_bak_23.
        DB.execute(AfterArchivingTestSupport.ARCHIVE, "DROP TABLE IF EXISTS t_archi_test_bill_map");
        DB.execute(AfterArchivingTestSupport.ARCHIVE, "CREATE TABLE t_archi_test_bill_map (fid BIGINT, ftaskid BIGINT, ftable_name VARCHAR(100), "
                + "fmap_name VARCHAR(100), fcleanstatus CHAR(1))");
        DB.execute(AfterArchivingTestSupport.ARCHIVE, "INSERT INTO t_archi_test_bill_map VALUES (5, 3000000000023, 't_archi_test_bill', 't_bak_23', '0')");
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("bos_cbs_archi_tbbak");
        param.setCustomParam("taskid", 3000000000023L);
        ListView list = (ListView) BaseView.open(param, null);
        assertEquals("t_bak_23", list.getBillList().getRows().get(0).getString("map_name"));
    }
}
