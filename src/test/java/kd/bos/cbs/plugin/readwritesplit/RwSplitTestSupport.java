/*
 * Holds the shared steps of the read/write-split list tests: open the config list, create a config
 * through the tree's new button and its bill form, read the shown rows and select one by primary
 * key, release with Yes, and read a column straight from the database.
 */
package kd.bos.cbs.plugin.readwritesplit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

/** Steps of the read/write-split lists that several tests take, as a user takes them. */
final class RwSplitTestSupport {
    /**
     * Tree node keys used as app groups; newConfig focuses one of these before clicking new.
     */
    static final String CLOUD = "0NIAM0PXGQVM";
    static final String CBS = "83bfebc8000017ac";
    static final String BOS = "83bfebc8000037ac";

    private RwSplitTestSupport() {
    }

    static ListView configList() {
        return (ListView) BaseView.openList("rw_split_config");
    }

    /** Creates a custom-scene config with the tree list's new button under an app node. */
    static Object newConfig(ListView list, String app, String billno) {
        list.focusNode(app);
        list.clickItem("btn_new");
        BaseView bill = BaseView.current();
        // The bill form takes its group from the focused node.
        assertEquals(app, bill.getModel().getValue("group"));
        bill.getModel().setValue("scenes", "custom");
        bill.getModel().setValue("billno", billno);
        bill.clickItem("bar_save");
        Object pk = bill.getModel().getDataEntity().getPkValue();
        // Closing the bill returns to the list, which then shows the new row.
        bill.close();
        return pk;
    }

    static List<Object> shown(ListView list) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : list.getBillList().getRows()) {
            pks.add(row.getPkValue());
        }
        return pks;
    }

    static void select(ListView list, Object pk) {
        // Selects by the row's index in the current display, so the key must be among the shown
        // rows.
        list.selectRows(shown(list).indexOf(pk));
    }

    static void release(ListView list, String item) {
        list.clickItem(item);
        list.answer(MessageBoxResult.Yes);
    }

    static String column(String table, String column, Object pk) {
        // Table and column go into the statement text while the key is bound; the method returns
        // the first row's value as a string, or null when no row matches.
        return DB.query(DBRoute.basedata, "select " + column + " from " + table + " where fid = ?", new Object[]{pk},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
