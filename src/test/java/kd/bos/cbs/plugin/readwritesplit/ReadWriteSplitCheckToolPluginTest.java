/*
 * Drives the read/write-split check tool from the config tree list. A custom-key config is saved
 * as slave first and released, and the tool opens prefilled with that key. Its result rows are
 * then compared for the basedata route with the global switch off and on, and for the sys route.
 */
package kd.bos.cbs.plugin.readwritesplit;

import static kd.bos.cbs.plugin.readwritesplit.RwSplitTestSupport.CBS;
import static kd.bos.cbs.plugin.readwritesplit.RwSplitTestSupport.configList;
import static kd.bos.cbs.plugin.readwritesplit.RwSplitTestSupport.newConfig;
import static kd.bos.cbs.plugin.readwritesplit.RwSplitTestSupport.release;
import static kd.bos.cbs.plugin.readwritesplit.RwSplitTestSupport.select;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

class ReadWriteSplitCheckToolPluginTest {
    @AfterEach
    void restore() {
        // The test sets this system property; clearing it puts later tests back on the default.
        System.clearProperty("db.splittingread.enable");
    }

    /**
     * Clicks the tool's OK button and returns each row of its result list as "event=result", in
     * list order.
     */
    private static List<String> results(BaseView tool) {
        tool.click("btnok");
        List<DynamicObject> rows = ((kd.bos.list.BillList) tool.getControl("billlistap")).getRows();
        return rows.stream().map(r -> r.getString("event") + "=" + r.getString("result")).collect(Collectors.toList());
    }

    @Test
    void checkToolListsTheManagersEventsForTheChosenKeyAndRoute() {
        ListView list = configList();
        Object pk = newConfig(list, CBS, "check_tool_bill");
        select(list, pk);
        // The config is saved as slave first and released, so the key has a published setting when
        // the tool checks it.
        list.clickItem("save_as_slave_first");
        release(list, "btn_release");
        select(list, pk);
        list.clickItem("btnchecktool");

        BaseView tool = BaseView.current();
        assertEquals("custom", tool.getModel().getValue("scenes"));
        assertEquals("check_tool_bill", tool.getModel().getValue("billno"));
        List<ComboItem> routes = tool.<ComboEdit>getControl("dbroute").getComboItems();
        // The route combo offers exactly these five routes, in this order.
        assertEquals(Arrays.asList("sys", "basedata", "meta", "log", "bizdb1"), routes.stream().map(ComboItem::getValue).collect(Collectors.toList()));

        tool.getModel().setValue("dbroute", "basedata");
        List<String> off = results(tool);
        assertEquals("是否开启读写分离全局参数。=已关闭", off.get(0));
        assertEquals("检测结论=优先主库", off.get(off.size() - 1));

        System.setProperty("db.splittingread.enable", "true");
        List<String> on = results(tool);
        // With the property on, the row before the last names the custom key, and the last row
        // differs from the one seen with the property off.
        assertEquals("自定义Key【check_tool_bill】是否配置从库优先=已配置", on.get(on.size() - 2));
        assertEquals("检测结论=优先从库", on.get(on.size() - 1));

        tool.getModel().setValue("dbroute", "sys");
        List<String> noUsableReplica = results(tool);
        assertEquals("从库负载因子配置=配置错误。", noUsableReplica.get(3));
        assertEquals("检测结论=优先主库", noUsableReplica.get(noUsableReplica.size() - 1));
    }
}
