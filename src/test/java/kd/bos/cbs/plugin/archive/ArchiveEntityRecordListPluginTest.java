/*
 * Opening the archived-entity list without the CBS_ARCHIVE license is refused: openList returns
 * null and the journal gets a "not opened" line naming the license.
 */
package kd.bos.cbs.plugin.archive;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.base.BaseView;
import kd.bos.standin.Journal;

class ArchiveEntityRecordListPluginTest {
    @Test
    void theListOfArchivedEntitiesIsLicensed() {
        // The first take drains earlier journal lines, so the check only sees this opening.
        Journal.take();
        assertNull(BaseView.openList("bos_cbs_archi_entity"));
        assertTrue(Journal.take().stream().anyMatch(l -> l.startsWith("not opened bos_cbs_archi_entity: ") && l.contains("CBS_ARCHIVE")));
    }
}
