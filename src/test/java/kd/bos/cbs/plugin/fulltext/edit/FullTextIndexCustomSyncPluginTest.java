/*
 * Tests the full-text index form. Picking an entity through the entityname lookup fills the table,
 * index and display names and builds one entry row for each property. The first row is marked as
 * primary key and its enable tick is locked. Picking another entity rebuilds the rows and clears
 * the filter and enable values. A saved index reopens with its own ticks and field names, and
 * saving it writes a cache-eviction line to the journal.
 */
package kd.bos.cbs.plugin.fulltext.edit;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.base.BaseView;
import kd.bos.standin.Journal;

class FullTextIndexCustomSyncPluginTest {
    static final String FORM = "bos_fulltext_index";

    /**
     * Collects one field's values over all entry rows in row order, so whole columns can be
     * compared at once.
     */
    static List<Object> column(BaseView view, String key) {
        return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.get(key)).collect(Collectors.toList());
    }

    /**
     * Reports whether the field's control is locked on the given row.
     */
    static boolean locked(BaseView view, String key, int row) {
        return view.<FieldEdit>getControl(key).isLocked(row);
    }

    static BaseView picked(String entity) {
        BaseView view = BaseView.open(FORM, null);
        view.f7("entityname", entity);
        return view;
    }

    @Test
    void pickingABasedataEntityBuildsItsIndexRows() {
        BaseView view = picked("cbstest_goods");
        IDataModel model = view.getModel();
        assertEquals("T_CBSTEST_GOODS", model.getValue("tablename"));
        assertEquals("cbstest_goods", model.getValue("indexname"));
        assertEquals("检索测试物料", model.getValue("entitydisplayname"));
        // Goods has four properties in entity order; id, number and name are ticked and remark is
        // not, and only id is marked as primary key.
        assertEquals(asList("id", "number", "name", "remark"), column(view, "propertyname"));
        assertEquals(asList("PK", "编码", "名称", "备注"), column(view, "propertydisplayname"));
        assertEquals(asList(true, true, true, false), column(view, "isfieldenable"));
        assertEquals(asList(true, false, false, false), column(view, "ispk"));
        // Only the primary-key row has its enable tick locked; the ES field name of that row stays
        // editable.
        assertTrue(locked(view, "isfieldenable", 0));
        assertFalse(locked(view, "isfieldenable", 1) || locked(view, "esfieldname", 0));
        // On row 3, remark, the property name, field type and pk columns are locked.
        assertTrue(locked(view, "propertyname", 3) && locked(view, "fieldtype", 3) && locked(view, "ispk", 3));
    }

    @Test
    void aBillTicksItsNumberAndAnotherPickStartsOver() {
        BaseView view = picked("cbstest_goods");
        view.getModel().setValue("filtername", "number");
        view.getModel().setValue("isenable", true);
        view.getModel().setValue("esfieldname", "memo", 3);
        // Picking a bill after the goods edits throws those edits away: ES field names start equal
        // to property names, filtername becomes "" and isenable false.
        view.f7("entityname", "cbstest_order");
        assertEquals(asList("id", "billno", "customer"), column(view, "propertyname"));
        assertEquals(asList("id", "billno", "customer"), column(view, "esfieldname"));
        assertEquals(asList(true, true, false), column(view, "isfieldenable"));
        assertEquals("", view.getModel().getValue("filtername"));
        assertEquals(false, view.getModel().getValue("isenable"));
        assertEquals("cbstest_order", view.getModel().getValue("indexname"));
    }

    @Test
    void aSavedIndexReopensWithItsOwnTicksAndASaveEvictsTheCache() {
        BaseView view = picked("cbstest_goods");
        // Untick name, tick remark and rename its ES field to memo; the reopened form must show
        // these choices, not the defaults.
        view.getModel().setValue("isfieldenable", false, 2);
        view.getModel().setValue("isfieldenable", true, 3);
        view.getModel().setValue("esfieldname", "memo", 3);
        assertTrue(view.invokeOperation("save").isSuccess());
        Object pk = view.getModel().getDataEntity().getPkValue();
        try {
            BaseView reopened = BaseView.open(FORM, pk);
            assertEquals(asList("id", "number", "name", "remark"), column(reopened, "propertyname"));
            assertEquals(asList("id", "number", "name", "memo"), column(reopened, "esfieldname"));
            assertEquals(asList(true, true, false, true), column(reopened, "isfieldenable"));
            // The pk row's tick stays locked after the reopen, while the newly ticked remark row
            // stays editable.
            assertTrue(locked(reopened, "isfieldenable", 0) && !locked(reopened, "isfieldenable", 3));

            // Emptying the journal first means the next take holds only what the save wrote.
            Journal.take();
            reopened.clickItem("bar_save");
            assertTrue(Journal.take().contains("fulltext cache evicted cbstest_goods"));
        } finally {
            // Deletes the saved index even when an assertion fails, so other tests don't find it.
            BaseView.open(FORM, pk).invokeOperation("delete");
        }
    }
}
