/*
 * Checks the config tree list: which node shows a new config, and how save-as and delete write the
 * current config of the selected rows. It also checks that release publishes current configs,
 * removes deleted rows that are not preset and drops the manager's configs cache.
 */
package kd.bos.cbs.plugin.readwritesplit;

import static kd.bos.cbs.plugin.readwritesplit.RwSplitTestSupport.BOS;
import static kd.bos.cbs.plugin.readwritesplit.RwSplitTestSupport.CBS;
import static kd.bos.cbs.plugin.readwritesplit.RwSplitTestSupport.CLOUD;
import static kd.bos.cbs.plugin.readwritesplit.RwSplitTestSupport.column;
import static kd.bos.cbs.plugin.readwritesplit.RwSplitTestSupport.configList;
import static kd.bos.cbs.plugin.readwritesplit.RwSplitTestSupport.newConfig;
import static kd.bos.cbs.plugin.readwritesplit.RwSplitTestSupport.select;
import static kd.bos.cbs.plugin.readwritesplit.RwSplitTestSupport.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Journal;

class ReadWriteSplitTreeListPluginTest {
    private static final String CONFIGS = "t_rw_split_config";

    @Test
    void treeFiltersByGroupAndNewConfigShowsWhenItsFormCloses() {
        ListView list = configList();
        Object pk = newConfig(list, CBS, "tree_filter_bill");
        // The config created under the CBS node is shown once its form closes, hidden under BOS
        // and shown again under CLOUD.
        assertTrue(shown(list).contains(pk));
        list.focusNode(BOS);
        assertFalse(shown(list).contains(pk));
        list.focusNode(CLOUD);
        assertTrue(shown(list).contains(pk));
    }

    @Test
    void saveAsAndDeleteWriteTheCurrentConfigOfTheSelectedRows() {
        ListView list = configList();
        Object pk = newConfig(list, CBS, "save_as_bill");
        select(list, pk);
        list.clickItem("save_as_master_first");
        assertEquals("master_first", column(CONFIGS, "fcurrent_config", pk));
        // Save-as changes only the current config; the scene stays the custom one set at creation.
        assertEquals("custom", column(CONFIGS, "fscenes", pk));
        select(list, pk);
        list.clickItem("btn_delete");
        // Delete does not remove the row; it marks the row's current config as delete, and release
        // acts on that mark later.
        assertEquals("delete", column(CONFIGS, "fcurrent_config", pk));

        list.clickItem("save_as_slave_first");
        // No row is selected any more, so the button only adds this message and leaves the row as
        // it was.
        assertEquals("未选中数据行。", list.getMessages().get(list.getMessages().size() - 1));
        assertEquals("delete", column(CONFIGS, "fcurrent_config", pk));
    }

    @Test
    void releasePublishesTheCurrentConfigsAndDropsTheManagersCache() {
        ListView list = configList();
        Object kept = newConfig(list, CBS, "release_kept_bill");
        Object deleted = newConfig(list, CBS, "release_deleted_bill");
        // A preset row already marked delete is inserted directly, to show that release treats
        // preset rows differently.
        DB.execute(DBRoute.basedata, "insert into t_rw_split_config (fid, fbillno, fcurrent_config, frelease_config, fpreset) values (?, ?, ?, ?, ?)",
                new Object[]{-7L, "release_preset_bill", "delete", "slave_first", "1"});
        select(list, deleted);
        list.clickItem("btn_delete");

        list.clickItem("btn_release");
        list.answer(MessageBoxResult.No);
        // After No nothing is published: the new config's release config is still empty.
        assertEquals("", column(CONFIGS, "frelease_config", kept));

        Journal.take();
        list.clickItem("btn_release");
        list.answer(MessageBoxResult.Yes);
        // After Yes the kept config gets slave_first and the non-preset deleted row is gone, so
        // column returns null. The preset row stays, with a single-space release config.
        assertEquals("slave_first", column(CONFIGS, "frelease_config", kept));
        assertNull(column(CONFIGS, "fid", deleted));
        assertEquals(" ", column(CONFIGS, "frelease_config", -7L));
        assertTrue(Journal.take().contains("rwmanager: configs cache dropped"));
    }
}
