/*
 * Checks the scenes list. A save-as button writes the current config of the selected rows only.
 * Release copies the current config to the release config only after Yes, and then a scenes cache
 * drop appears in the journal.
 */
package kd.bos.cbs.plugin.readwritesplit;

import static kd.bos.cbs.plugin.readwritesplit.RwSplitTestSupport.column;
import static kd.bos.cbs.plugin.readwritesplit.RwSplitTestSupport.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Journal;

class ReadWriteSplitScenesListPluginTest {
    private static final String SCENES = "t_rw_split_scenes";
    private static final long REPORT = 2L;

    @AfterEach
    void restore() {
        // Resets every scene row to master_first in both columns, so each test starts from the
        // same state.
        DB.execute(DBRoute.basedata, "update t_rw_split_scenes set fcurrent_config = 'master_first', frelease_config = 'master_first'");
    }

    @Test
    void setsTheSelectedScenesAndPublishesOnlyOnYes() {
        ListView list = (ListView) BaseView.openList("rw_split_scenes");
        select(list, REPORT);
        list.clickItem("save_as_slave_first");
        assertEquals("slave_first", column(SCENES, "fcurrent_config", REPORT));
        // The unselected row keeps its value.
        assertEquals("master_first", column(SCENES, "fcurrent_config", 1L));

        list.clickItem("release");
        list.answer(MessageBoxResult.No);
        // Answering No leaves the published config unchanged.
        assertEquals("master_first", column(SCENES, "frelease_config", REPORT));

        // Read and discarded before the release, so the check at the end sees only what the
        // release logged.
        Journal.take();
        list.clickItem("release");
        list.answer(MessageBoxResult.Yes);
        assertEquals("slave_first", column(SCENES, "frelease_config", REPORT));
        assertTrue(Journal.take().contains("rwmanager: scenes cache dropped"));
    }
}
