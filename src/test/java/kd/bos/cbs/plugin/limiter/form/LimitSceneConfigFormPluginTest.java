/*
 * Checks how the limit scene form reacts as algorithm, range, async flag and limit type change:
 * which fields it fills, clears, locks or makes required, and which window time units it offers.
 * asyncFixedWindowCluster sets the shared starting state (algorithm 1, range 1, async on) on a new
 * form. units reads the unit combo, and required reads a field's must-input flag. The last test
 * saves that state and reopens the record by its key, showing the same rules apply in edit status.
 */
package kd.bos.cbs.plugin.limiter.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.base.BaseView;

class LimitSceneConfigFormPluginTest {
    /**
     * Returns the unit combo's values in the order shown.
     */
    private static List<String> units(BaseView view) {
        List<ComboItem> items = view.<ComboEdit>getControl("windowtimeunit").getComboItems();
        return items.stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    private static boolean required(BaseView view, String key) {
        return view.<FieldEdit>getControl(key).isMustInput();
    }

    /**
     * Sets the number "orders", which the save test later looks for in the table.
     */
    private static BaseView asyncFixedWindowCluster() {
        BaseView view = BaseView.open("limit_scene_config", null);
        IDataModel model = view.getModel();
        model.setValue("number", "orders");
        model.setValue("algorithm", "1");
        model.setValue("range", "1");
        model.setValue("isasync", true);
        return view;
    }

    @Test
    void asyncFixedWindowClusterPinsTheWindow() {
        BaseView view = asyncFixedWindowCluster();
        // In this state the window time is fixed at 1 and locked, units 1 to 3 are offered, and
        // both window fields are required.
        assertEquals(1, view.getModel().getValue("windowtime"));
        assertFalse(view.isEnabled("windowtime"));
        assertEquals(Arrays.asList("1", "2", "3"), units(view));
        assertTrue(required(view, "windowtime") && required(view, "windowtimeunit"));

        // Range 0 frees the window time, shifts the units to 0 to 2, and turns async off and locks
        // it.
        view.getModel().setValue("range", "0");
        assertTrue(view.isEnabled("windowtime"));
        assertEquals(Arrays.asList("0", "1", "2"), units(view));
        assertEquals(false, view.getModel().getValue("isasync"));
        assertFalse(view.isEnabled("isasync"));
    }

    @Test
    void noLimitLocksAndFreesTheWindowFields() {
        BaseView view = asyncFixedWindowCluster();
        // Algorithm 0 resets range to 0, clears the window time and locks all four window fields,
        // none of which stay required.
        view.getModel().setValue("algorithm", "0");
        assertEquals("0", view.getModel().getValue("range"));
        assertNull(view.getModel().getValue("windowtime"));
        for (String key : new String[]{"range", "windowtime", "windowtimeunit", "isasync"}) {
            assertFalse(view.isEnabled(key), key);
        }
        assertFalse(required(view, "windowtime") || required(view, "windowtimeunit"));
    }

    @Test
    void limitTypeDecidesTheMaxCount() {
        BaseView view = BaseView.open("limit_scene_config", null);
        assertTrue(required(view, "maxcount"));
        // A max count of 5 is set first so that its clearing by limit type 1 can be seen.
        view.getModel().setValue("maxcount", 5);
        view.getModel().setValue("limittype", "1");
        assertNull(view.getModel().getValue("maxcount"));
        assertFalse(view.isEnabled("maxcount") || required(view, "maxcount"));
        // Back on type 0, max count is editable and required again.
        view.getModel().setValue("limittype", "0");
        assertTrue(view.isEnabled("maxcount") && required(view, "maxcount"));
    }

    @Test
    void saveRefusesAnEmptyRequiredField() {
        BaseView view = asyncFixedWindowCluster();
        // Max count is filled but the window time unit is not, so save fails with a message naming
        // that field.
        view.getModel().setValue("maxcount", 10);
        OperationResult result = view.invokeOperation("save");
        assertFalse(result.isSuccess());
        assertTrue(view.getMessages().contains("请填写“窗口时间单位”。"));
    }

    @Test
    void savedRecordReopensInEditWithTheSameRules() {
        BaseView view = asyncFixedWindowCluster();
        view.getModel().setValue("windowtimeunit", "2");
        view.getModel().setValue("maxcount", 10);
        // Saves through the toolbar button; the stored row is then checked by key, with fisasync
        // '1' for the async flag.
        view.clickItem("bar_save");
        Object pk = view.getModel().getDataEntity().getPkValue();
        assertEquals(1, (int) DB.query(DBRoute.basedata,
                "select count(*) from t_cbs_limit_scene_config where fid = ? and fnumber = 'orders' and fisasync = '1'",
                new Object[]{pk}, rs -> rs.next() ? rs.getInt(1) : 0));

        // Opening with the primary key loads the record in EDIT status with its saved values and a
        // set update time, and this state's window rules apply again.
        BaseView reopened = BaseView.open("limit_scene_config", pk);
        IDataModel model = reopened.getModel();
        assertEquals(OperationStatus.EDIT, reopened.getFormShowParameter().getStatus());
        assertEquals("2", model.getValue("windowtimeunit"));
        assertEquals(10, model.getValue("maxcount"));
        assertNotNull(model.getValue("updated"));
        assertFalse(reopened.isEnabled("windowtime"));
        assertEquals(Arrays.asList("1", "2", "3"), units(reopened));
    }
}
