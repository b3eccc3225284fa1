/*
 * Checks the quick-search config forms. Picking an entity fills the field and timing combos and
 * clears earlier picks. An entity whose table another saved config already covers is refused. Save
 * accepts at most ten fields, and enabling needs both the dts.sync.enable setting and the
 * account's data transfer flag.
 */
package kd.bos.cbs.plugin.search;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.base.BaseView;

class SearchMappingPluginTest {
    static final String FORM = "bos_cbs_qs_config";

    /**
     * Returns the values of a combo's items, in combo order.
     */
    static List<String> items(BaseView view, String key) {
        return view.<ComboEdit>getControl(key).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    /**
     * Opens a new form with the given id and picks the entity through its lookup.
     */
    static BaseView picked(String form, String entity) {
        BaseView view = BaseView.open(form, null);
        view.f7("entitynumber", entity);
        return view;
    }

    @Test
    void pickingAnEntityFillsTheFieldCombosAndClearsEarlierPicks() {
        BaseView view = picked(FORM, "cbstest_goods");
        assertEquals(asList("id", "number", "name", "remark", "qty", "price", "created"), items(view, "entityfields"));
        // The timing combo offers only qty, price and created out of the seven fields.
        assertEquals(asList("qty", "price", "created"), items(view, "timingsequence"));

        view.getModel().setValue("entityfields", "number,qty");
        view.getModel().setValue("timingsequence", "qty");
        view.f7("entitynumber", "cbstest_invoice");
        // Picking another entity clears the fields to an empty string and the timing to null, and
        // it rebuilds the timing combo, here to amount alone.
        assertEquals("", view.getModel().getValue("entityfields"));
        assertNull(view.getModel().getValue("timingsequence"));
        assertEquals(asList("amount"), items(view, "timingsequence"));
    }

    @Test
    void aTableIsMappedOnceAndASavedConfigKeepsItsPicks() {
        BaseView saved = picked(FORM, "cbstest_goods_view");
        saved.getModel().setValue("entityfields", "number,name");
        assertTrue(saved.invokeOperation("save").isSuccess());
        Object pk = saved.getModel().getDataEntity().getPkValue();
        try {
            BaseView reopened = BaseView.open(FORM, pk);
            // The saved value is the picks wrapped in commas: number,name becomes ",number,name,".
            assertEquals(",number,name,", reopened.getModel().getValue("entityfields"));
            // On reopen the combo is rebuilt for the saved entity.
            assertEquals(asList("id", "number", "name"), items(reopened, "entityfields"));

            BaseView other = picked(FORM, "cbstest_goods");
            // The pick is refused: the entity stays null, a message names both entities, and no
            // fields are offered.
            assertNull(other.getModel().getValue("entitynumber"));
            assertTrue(other.getMessages().contains("实体[cbstest_goods_view]已经包含当前选择实体[cbstest_goods]的表。"));
            assertEquals(Collections.emptyList(), items(other, "entityfields"));
        } finally {
            // Deletes the saved config, so its table mapping does not block later picks.
            BaseView.open(FORM, pk).invokeOperation("delete");
        }
    }

    @Test
    void saveTakesAtMostTenFields() {
        BaseView view = picked(FORM, "cbstest_goods");
        // The count alone decides: eleven values fail and ten pass, even with values such as a
        // that the combo does not offer.
        view.getModel().setValue("entityfields", "id,number,name,remark,qty,price,created,a,b,c,d");
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.getMessages().contains("同步字段不能选择超过10个字段。"));

        view.getModel().setValue("entityfields", "id,number,name,remark,qty,price,created,a,b,c");
        assertTrue(view.invokeOperation("save").isSuccess());
        view.invokeOperation("delete");
    }

    @Test
    void enablingNeedsDataTransferOnInTheSettingsAndTheAccount() {
        // Both the system property and the account's fdtsenable value are saved here and put back
        // in finally.
        String property = System.getProperty("dts.sync.enable");
        String sql = "select fdtsenable from t_mc_datacenter where fid = 'standin'";
        String account = DB.query(DBRoute.basedata, sql, null, rs -> rs.next() ? rs.getString(1) : null);
        BaseView view = picked(FORM, "cbstest_goods");
        view.getModel().setValue("enable", true);
        try {
            System.setProperty("dts.sync.enable", "false");
            // With the property false, save fails with the MC parameter message.
            assertFalse(view.invokeOperation("save").isSuccess());
            assertTrue(view.getMessages().contains("请先在MC中配置参数dts.sync.enable=true。"));

            System.clearProperty("dts.sync.enable");
            DB.update(DBRoute.basedata, "update t_mc_datacenter set fdtsenable = '0' where fid = 'standin'", null);
            // With the property cleared but the account's flag at '0', save fails with the
            // data-center message.
            assertFalse(view.invokeOperation("save").isSuccess());
            assertTrue(view.getMessages().contains("请先在MC的数据中心开启当前账套的数据传输功能。"));
        } finally {
            if (property == null) {
                System.clearProperty("dts.sync.enable");
            } else {
                System.setProperty("dts.sync.enable", property);
            }
            DB.update(DBRoute.basedata, "update t_mc_datacenter set fdtsenable = ? where fid = 'standin'", new Object[]{account});
        }
    }

    @Test
    void theSimpleFormListsEveryFieldAndKeepsTheLimit() {
        BaseView view = picked("bos_cbs_qs_simpleconfig", "cbstest_goods");
        // The simple form also lists app and keeps the ten-field limit.
        assertEquals(asList("id", "number", "name", "remark", "qty", "price", "created", "app"), items(view, "entityfields"));
        view.getModel().setValue("entityfields", "a,b,c,d,e,f,g,h,i,j,k");
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.getMessages().contains("同步字段不能选择超过10个字段。"));
    }
}
