/*
 * Checks two things about the archive configuration lists. The group-rule list shows a tree whose
 * root holds the groups saved through ArchiveTestSupport. Several archive lists refuse to open,
 * and each refusal leaves a journal line that names the entity and CBS_ARCHIVE. The archive
 * switches are cleared after every test.
 */
package kd.bos.cbs.plugin.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Journal;

/** The groups' tree list and the licensed lists. */
class ArchiveTreeAndLicensedListsTest {
    /**
     * Runs after each test so the system properties that reset() sets do not carry over into other
     * test classes.
     */
    @AfterEach
    void clearSettings() {
        ArchiveTestSupport.clearSettings();
    }

    @Test
    void theGroupTreeShowsItsRootAndTheSavedGroups() {
        ArchiveTestSupport.reset();
        // database() saves a group named g_db_scm before the database itself, so after reset() the
        // tree holds exactly that one child.
        ArchiveTestSupport.database("db_scm", "scm_archive");
        TreeNode root = ((ListView) BaseView.openList("bos_cbs_archi_group_rule")).getTreeModel().getRoot();
        assertEquals("归档库分组", root.getText());
        assertEquals(1, root.getChildren().size());
        assertEquals("g_db_scm", root.getChildren().get(0).getText());
    }

    @Test
    void theLicensedListsRefuseToOpen() {
        for (String entity : new String[]{"bos_cbs_archi_cascade", "bos_cbs_archi_index", "bos_cbs_archi_config",
                "bos_cbs_archi_database", "bos_cbs_archi_cross_info"}) {
            // Draining the journal first leaves only the lines this openList call writes, so the
            // match below cannot come from an earlier entity in the loop.
            Journal.take();
            assertNull(BaseView.openList(entity));
            assertTrue(Journal.take().stream().anyMatch(l -> l.startsWith("not opened " + entity + ": ") && l.contains("CBS_ARCHIVE")), entity);
        }
    }
}
