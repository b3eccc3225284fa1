/*
 * Tests the statistics form bos_cbs_shard_statistic end to end. A record is opened, its entity is
 * picked through the F7 field, and the record is saved and then counted. The tests check the
 * detail list, the detail entry rows in the database and the detail view opened from the list.
 * They also check that counting before saving is refused and that an entity can have only one
 * record. The host is started before each test, and afterwards every row of the statistics tables
 * and the sample entity's tables is deleted.
 */
package kd.bos.cbs.plugin.statistics;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.standin.Host;

class XDBStatisticsEditPluginTest {
    static final String FORM = "bos_cbs_shard_statistic";

    /** A saved statistics record of the entity, counted once. */
    static BaseView counted(String entity) {
        // Saving must come before counting, because counting a record that is not saved only shows
        // a message (see the second test).
        BaseView view = BaseView.open(FORM, null);
        view.f7("entitynumber", entity);
        view.clickItem("bar_save");
        view.clickItem("bar_statistic");
        return view;
    }

    static void clear() {
        for (String table : asList("t_cbs_shard_statistic", "t_cbs_shard_stat_detail", "t_cbs_shard_stat_detail_e", "t_cbstest_stock", "t_cbstest_stock_e", "t_cbstest_stock_lot")) {
            DB.update(DBRoute.basedata, "delete from " + table, null);
        }
    }

    @BeforeEach
    void setUp() {
        Host.start();
    }

    @AfterEach
    void tearDown() {
        // Clearing happens after each test, not before it, so each test expects these tables to
        // start empty.
        clear();
    }

    @Test
    void statisticsCountEveryTableOfTheEntityAndTheRecordListsItsRuns() {
        // There are two header rows and three entry rows, and the lot table is left empty: 2 + 3 +
        // 0 gives totalcount 5 across tablecount 3 tables, since the empty table still counts.
        DB.update(DBRoute.basedata, "insert into t_cbstest_stock (fid, fbillno) values (1, 'a'), (2, 'b')", null);
        DB.update(DBRoute.basedata, "insert into t_cbstest_stock_e (fentryid, fid, fqty) values (11, 1, 5), (12, 1, 6), (13, 2, 7)", null);
        BaseView view = counted("cbstest_stock");

        BillList details = view.getControl("billlistap");
        assertEquals(1, details.getRows().size());
        DynamicObject detail = details.getRows().get(0);
        assertEquals(5L, detail.getLong("totalcount"));
        assertEquals(3L, detail.getLong("tablecount"));
        assertEquals("0", detail.getString("sharding"));
        // Each entry row is flattened to "type table count", ordered by fseq, so the whole entry
        // list is compared in one assert.
        List<String> entries = DB.query(DBRoute.basedata, "select ftype, ftable, fcount from t_cbs_shard_stat_detail_e order by fseq", null, rs -> {
            List<String> rows = new java.util.ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getLong(3));
            }
            return rows;
        });
        assertEquals(asList("0 t_cbstest_stock 2", "3 t_cbstest_stock_e 3", "6 t_cbstest_stock_lot 0"), entries);

        // Showdetail on the first selected row opens that run's record in a new view, and
        // BaseView.current returns that view.
        view.selectRows(0);
        view.clickItem("showdetail");
        BaseView shown = BaseView.current();
        assertEquals(detail.getPkValue(), shown.getModel().getDataEntity().getPkValue());
        // There is one entry row for each of the three tables counted.
        assertEquals(3, shown.getModel().getEntryRowCount("entryentity"));
        // Counting again adds a second run rather than replacing the first, so the list then shows
        // 2 rows.
        view.clickItem("bar_statistic");
        shown.close();
        assertEquals(2, details.getRows().size());
    }

    @Test
    void anUnsavedRecordIsNotCountedAndAnEntityIsRecordedOnce() {
        BaseView unsaved = BaseView.open(FORM, null);
        unsaved.f7("entitynumber", "cbstest_stock");
        // The record is not saved yet, so counting only gives the message asking to save the form
        // first.
        unsaved.clickItem("bar_statistic");
        assertTrue(unsaved.getMessages().contains("请先保存表单。"));
        // The -1 result is returned only if the query gives no row, and the assert would then
        // fail.
        assertEquals(0L, (long) DB.query(DBRoute.basedata, "select count(*) from t_cbs_shard_stat_detail", null, rs -> rs.next() ? rs.getLong(1) : -1));

        unsaved.clickItem("bar_save");
        BaseView second = BaseView.open(FORM, null);
        second.f7("entitynumber", "cbstest_stock");
        // A second record for an entity that already has one is refused: the F7 value stays null
        // and the form-already-exists message is shown.
        assertNull(second.getModel().getValue("entitynumber"));
        assertTrue(second.getMessages().contains("表单已存在。"));
    }
}
