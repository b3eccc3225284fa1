/*
 * Tests the save and list operations of the full-text index. Save stores only the ticked rows.
 * Enable, disable and delete from the list each write a cache-eviction line for the entity and
 * change fisenable or remove the record. After each step the query's answer on whether the entity
 * is configured follows the new state.
 */
package kd.bos.cbs.plugin.fulltext.operation;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.custsync.FullTextCustSyncQueryImpl;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Journal;

class FullTextIndexCustomSyncOperationServicePluginTest {
    /**
     * Returns the saved entry property names in fseq order, so the kept rows can be compared as a
     * list.
     */
    static List<String> savedRows(Object pk) {
        return DB.query(DBRoute.basedata, "select fpropertyname from t_fulltext_custsync_e where fid = ? order by fseq", new Object[]{pk}, rs -> {
            List<String> names = new ArrayList<>();
            while (rs.next()) {
                names.add(rs.getString(1));
            }
            return names;
        });
    }

    /**
     * Returns fisenable of the header row, or "gone" once the record is deleted.
     */
    static String enabled(Object pk) {
        return DB.query(DBRoute.basedata, "select fisenable from t_fulltext_custsync where fid = ?", new Object[]{pk},
                rs -> rs.next() ? rs.getString(1) : "gone");
    }

    /** Selects the list's row of this record, clicks the item and returns what the host printed. */
    static List<String> onRow(ListView list, Object pk, String item) {
        // Every row whose key matches is selected before the click.
        for (int i = 0; i < list.getBillList().getRows().size(); i++) {
            if (pk.equals(list.getBillList().getRows().get(i).getPkValue())) {
                list.selectRows(i);
            }
        }
        Journal.take();
        list.clickItem(item);
        return Journal.take();
    }

    @Test
    void saveKeepsTickedRowsAndTheListSwitchesAndDropsTheIndex() {
        BaseView form = BaseView.open("bos_fulltext_index", null);
        form.f7("entityname", "cbstest_order");
        // Unticking billno and ticking customer means save keeps id and customer, in that order.
        form.getModel().setValue("isfieldenable", false, 1);
        form.getModel().setValue("isfieldenable", true, 2);
        form.clickItem("bar_save");
        Object pk = form.getModel().getDataEntity().getPkValue();
        assertEquals(asList("id", "customer"), savedRows(pk));

        FullTextCustSyncQueryImpl query = FullTextFactory.getFullTextCustSyncQuery();
        // A saved index is not reported as configured until it is enabled.
        assertFalse(query.isConfigFullText("cbstest_order"));
        ListView list = (ListView) BaseView.openList("bos_fulltext_index");
        String evicted = "fulltext cache evicted cbstest_order";
        assertTrue(onRow(list, pk, "bar_enable").contains(evicted));
        assertEquals("1", enabled(pk));
        assertTrue(query.isConfigFullText("cbstest_order"));

        assertTrue(onRow(list, pk, "bar_disable").contains(evicted));
        assertEquals("0", enabled(pk));
        assertFalse(query.isConfigFullText("cbstest_order"));

        assertTrue(onRow(list, pk, "bar_enable").contains(evicted));
        assertTrue(query.isConfigFullText("cbstest_order"));
        // Delete also writes an eviction line and removes the header row, so enabled returns
        // "gone" and the query reports false.
        assertTrue(onRow(list, pk, "bar_delete").contains(evicted));
        assertEquals("gone", enabled(pk));
        assertFalse(query.isConfigFullText("cbstest_order"));
    }
}
