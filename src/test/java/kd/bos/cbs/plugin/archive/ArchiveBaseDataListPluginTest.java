/*
 * Checks the base-data archive record list. The record's archiveroute link opens its archived rows
 * from the route's _a1 table. Its entity link opens the live rows.
 */
package kd.bos.cbs.plugin.archive;

import static kd.bos.cbs.plugin.archive.AfterArchivingTestSupport.ARCHIVE;
import static kd.bos.cbs.plugin.archive.AfterArchivingTestSupport.ROUTE;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

class ArchiveBaseDataListPluginTest {
    @Test
    void opensTheArchivedOrTheLiveRowsOfABaseDataEntity() {
        Host.start();
        DB.execute(DBRoute.basedata, "DELETE FROM t_archi_test_bd");
        DB.execute(DBRoute.basedata, "INSERT INTO t_archi_test_bd (fid, fnumber, fname) VALUES (1, 'live', 'live')");
        DB.execute(ARCHIVE, "DROP TABLE IF EXISTS t_archi_test_bd_a1");
        DB.execute(ARCHIVE, "CREATE TABLE t_archi_test_bd_a1 (fid BIGINT, fnumber VARCHAR(200), fname VARCHAR(200))");
        // Two archived rows against one live row, so the row counts tell the two lists apart.
        DB.execute(ARCHIVE, "INSERT INTO t_archi_test_bd_a1 VALUES (2, 'old', 'old'), (3, 'older', 'older')");
        DB.execute(DBRoute.basedata, "DELETE FROM t_cbs_archi_basedata");
        DB.execute(DBRoute.basedata, "INSERT INTO t_cbs_archi_basedata (fid, fentitynumber, farchiveroute) VALUES (1, 'archi_test_basedata', ?)",
                new Object[]{ROUTE});

        ListView records = (ListView) BaseView.openList("bos_cbs_archi_basedata");
        records.link("archiveroute", 0);
        // The link opens a new list, which is taken as the current view.
        ListView archived = (ListView) BaseView.current();
        assertEquals(2, archived.getBillList().getRows().size());
        assertEquals("old", archived.getBillList().getRows().get(0).getString("number"));
        // Closed before the next link, so the next current view is the live list.
        archived.close();

        records.link("entitynumber_number", 0);
        ListView live = (ListView) BaseView.current();
        assertEquals(1, live.getBillList().getRows().size());
        assertEquals("live", live.getBillList().getRows().get(0).getString("number"));
    }
}
