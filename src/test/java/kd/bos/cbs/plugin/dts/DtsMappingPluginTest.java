/*
 * Exercises the data-sync config form and its list. The first test checks that the business type
 * drives the destination type and its lock, that region choices follow the destination type, and
 * that save caps the number of regions and fields. The second test saves an enabled config and
 * lets the sync service run once. It then revises that config from the list and checks that the
 * config row is disabled and a repair message is queued.
 */
package kd.bos.cbs.plugin.dts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.service.DtsMQueueDefManager;
import kd.bos.dts.service.DtsService;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mq.support.QueueManager;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

class DtsMappingPluginTest {
    /**
     * Returns the option values of a combo control, so tests can check which choices the plugin
     * loaded into it.
     */
    static List<String> items(BaseView view, String key) {
        return view.<ComboEdit>getControl(key).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    @Test
    void businessTypeLocksTheDestinationAndSaveLimitsFieldsAndRegions() {
        System.setProperty("elasticsearch.server.tes1", "127.0.0.1:9200");
        BaseView form = BaseView.open("data_sync_config", null);
        assertTrue(items(form, "businesstype").contains("basetablebroadcast"));
        form.f7("entitynumber", "cbstest_goods_view");
        // Choosing this business type forces destinationtype to businessdb and disables that
        // field; switching back to datasync enables it again.
        form.getModel().setValue("businesstype", "basetablebroadcast");
        assertEquals("businessdb", form.getModel().getValue("destinationtype"));
        assertFalse(form.isEnabled("destinationtype"));
        assertTrue(items(form, "region").contains("bizdb1"));
        // Eleven regions, one more than the ten that save allows for this business type.
        form.getModel().setValue("region", "bizdb1,a2,a3,a4,a5,a6,a7,a8,a9,a10,a11");
        form.clickItem("bar_save");
        assertTrue(form.getMessages().contains("小表广播场景类型时，目标地址数量不能超过10。"));

        form.getModel().setValue("businesstype", "datasync");
        assertTrue(form.isEnabled("destinationtype"));
        form.getModel().setValue("destinationtype", "fulltext");
        assertTrue(items(form, "region").contains("tes1"));
        form.getModel().setValue("region", "tes0,tes1");
        // Of tes0 and tes1 only tes1 has a matching system property, and only tes1 is kept,
        // wrapped in leading and trailing commas as a multi-select value.
        assertEquals(",tes1,", form.getModel().getValue("region"));
        // Twenty-one fields, one more than the twenty that save allows.
        form.getModel().setValue("entityfields", "f1,f2,f3,f4,f5,f6,f7,f8,f9,f10,f11,f12,f13,f14,f15,f16,f17,f18,f19,f20,f21");
        form.clickItem("bar_save");
        assertTrue(form.getMessages().contains("同步字段不能选择超过20个字段。"));
        form.getModel().setValue("entityfields", "number,name");
        form.clickItem("bar_save");
        assertTrue(form.getMessages().contains("保存成功"));
    }

    @Test
    void reviseDisablesTheSelectedConfigAndQueuesItsRepair() {
        System.setProperty("dts.sync.enable", "true");
        BaseView form = BaseView.open("data_sync_config", null);
        form.f7("entitynumber", "cbstest_goods_view");
        form.getModel().setValue("businesstype", "quicksearch");
        form.getModel().setValue("destinationtype", "Mongodb");
        form.getModel().setValue("enable", true);
        form.clickItem("bar_save");
        Object pk = form.getModel().getDataEntity().getPkValue();
        DtsService.runOnce();
        // This take removes what the save and the run already put on the queue, so the take after
        // revise reflects only the revise.
        QueueManager.take("dts", DtsMQueueDefManager.INIT_CONFIG_QUEUE);

        ListView list = (ListView) BaseView.openList("data_sync_config");
        // Selects the list row whose primary key matches the saved config; if no row matches,
        // nothing is selected and revise has no target.
        for (int i = 0; i < list.getBillList().getRows().size(); i++) {
            if (pk.equals(list.getBillList().getRows().get(i).getPkValue())) {
                list.selectRows(i);
            }
        }
        list.clickItem("revise");
        assertTrue(list.getMessages().contains("修复启动完成。"));
        // After revise, fenable in the config table for this key reads "0".
        assertEquals("0", DB.query(DBRoute.basedata, "select fenable from t_dts_datasyncconfig where fid = ?", new Object[]{pk},
                rs -> rs.next() ? rs.getString(1) : null));
        List<Object> queued = QueueManager.take("dts", DtsMQueueDefManager.INIT_CONFIG_QUEUE);
        // The repair message has repair set to "true" and a change key containing "#" + pk + ":"
        // for this config.
        assertTrue(queued.stream().anyMatch(m -> "true".equals(((Map<?, ?>) m).get("repair"))
                && ((Map<?, ?>) m).get("dts_config_change_key").toString().contains("#" + pk + ":")), queued.toString());
    }
}
