/*
 * Covers the read/write-split config bill form. The group comes from a custom show parameter, and
 * switching scenes swaps the custom key field for the entity lookup. The lookup offers entities by
 * model type for each scene. Picking an entity fills the bill number, name and group, and locks
 * the group.
 */
package kd.bos.cbs.plugin.readwritesplit;

import static kd.bos.cbs.plugin.readwritesplit.RwSplitTestSupport.BOS;
import static kd.bos.cbs.plugin.readwritesplit.RwSplitTestSupport.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.base.BaseView;

class ReadWriteSplitPluginTest {
    /**
     * Opens a new rw_split_config bill with the custom parameter group, which may be null.
     */
    private static BaseView openWithGroup(String group) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId("rw_split_config");
        param.setCustomParam("group", group);
        return BaseView.open(param, null);
    }

    private static List<String> offeredModelTypes(BaseView view) {
        // Opens the entity_no lookup without picking (null) and keeps each distinct modeltype
        // among the offered rows.
        return view.f7("entity_no", null).stream().map(o -> o.getString("modeltype")).distinct().collect(Collectors.toList());
    }

    @Test
    void groupComesFromTheParameterAndTheSceneSwitchesTheKeyFields() {
        BaseView view = openWithGroup(BOS);
        IDataModel model = view.getModel();
        assertEquals(BOS, model.getValue("group"));
        // The test has not set a scene yet, and the entity lookup starts hidden.
        assertFalse(view.isVisible("entity_no"));

        model.setValue("scenes", "custom");
        model.setValue("billno", "my_form");
        model.setValue("scenes", "billlist");
        assertFalse(view.isVisible("billno"));
        assertTrue(view.isVisible("entity_no"));
        // Leaving the custom scene clears billno to an empty string, not to null.
        assertEquals("", model.getValue("billno"));
    }

    @Test
    void lookupOffersTheModelTypesOfTheScene() {
        BaseView view = openWithGroup(null);
        view.getModel().setValue("scenes", "billlist");
        List<String> types = offeredModelTypes(view);
        assertTrue(types.contains("BillFormModel"));
        // The billlist scene may also offer BaseFormModel, but nothing else.
        assertTrue(Arrays.asList("BillFormModel", "BaseFormModel").containsAll(types));
        view.getModel().setValue("scenes", "report");
        assertEquals(Arrays.asList("ReportFormModel"), offeredModelTypes(view));
        view.getModel().setValue("scenes", "custom");
        assertTrue(view.f7("entity_no", null).isEmpty());
        // The custom scene offers no entities and shows a message instead.
        assertTrue(view.getMessages().contains("读写分离配置目前仅支持对：单据，基础资料，报表 进行配置。"));
    }

    @Test
    void pickingAnEntityFillsTheFormAndLocksTheGroup() {
        BaseView view = openWithGroup(null);
        view.getModel().setValue("scenes", "billlist");
        view.f7("entity_no", "RW_Test_Bill");
        IDataModel model = view.getModel();
        // The bill number is the picked entity number in lowercase; the group is filled and
        // disabled although the form was opened without one.
        assertEquals("rw_test_bill", model.getValue("billno"));
        assertEquals("读写分离测试单据", model.getValue("name"));
        assertEquals(BOS, model.getValue("group"));
        assertFalse(view.isEnabled("group"));

        view.clickItem("bar_save");
        Object pk = ((DynamicObject) model.getDataEntity()).getPkValue();
        assertEquals("rw_test_bill", column("t_rw_split_config", "fbillno", pk));
    }
}
