/*
 * Configures BILL with the TEXT_MAP strategy on CUSTOMER and checks the runtime info view. Before
 * enabling, the view is refused with a message. After enabling, it opens a node tree whose local
 * IP node lists the entity's main and entry tables. From there tb_viewmap lists the map strategy's
 * keys for the selected table.
 */
package kd.bos.cbs.plugin.sharding.list;

import static kd.bos.cbs.plugin.sharding.ShardingTestSupport.BILL;
import static kd.bos.cbs.plugin.sharding.ShardingTestSupport.CUSTOMER;
import static kd.bos.cbs.plugin.sharding.ShardingTestSupport.TEXT_MAP;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cbs.plugin.sharding.ShardingTestSupport;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.util.NetAddressUtils;

class ShardingRuntimeInfoListPluginTest {
    @BeforeEach
    @AfterEach
    void cleanUp() {
        ShardingTestSupport.cleanUp();
    }

    @Test
    void aNodeListsTheEntitysTablesAndTheMapStrategysKeys() {
        ShardingTestSupport.xdbOn();
        ListView configs = (ListView) BaseView.openList("bos_cbs_shard_config");
        BaseView config = ShardingTestSupport.addConfig(configs, BILL);
        // TEXT_MAP gives the strategy the keys that later show up as mappers C1 and C2.
        ShardingTestSupport.configure(config, CUSTOMER, TEXT_MAP);
        configs.updateView();
        configs.selectRows(0);
        configs.clickItem("tb_view_runtime_info");
        // Runtime info is refused while sharding is not enabled.
        assertEquals("分片未启用，无需查看运行时信息", configs.getMessages().get(configs.getMessages().size() - 1));
        ShardingTestSupport.run(config, "bar_enable");

        configs.selectRows(0);
        configs.clickItem("tb_view_runtime_info");
        ListView runtime = (ListView) BaseView.current();
        assertEquals("节点信息", runtime.getTreeModel().getRoot().getText());
        // The root must be focused before it lists its children, and the first child's id is this
        // machine's local IP address.
        runtime.focusNode(runtime.getTreeModel().getRoot().getId());
        String ip = NetAddressUtils.getLocalIpAddress();
        assertEquals(ip, runtime.getTreeModel().getRoot().getChildren().get(0).getId());
        runtime.focusNode(ip);
        // Rows are read in list order: first the main table, then its entry table.
        DynamicObject main = runtime.getBillList().getRows().get(0);
        DynamicObject entry = runtime.getBillList().getRows().get(1);
        // Expected main row: table t_shard_test_bill, type "0", shard field fcustomer, level "0",
        // exists "1". The entry table t_shard_test_bill_e sits at level "1".
        assertEquals(Arrays.asList("t_shard_test_bill", "0", "fcustomer", "0", "1"), Arrays.asList(main.getString("table"), main.getString("type"),
                main.getString("shardfields"), main.getString("level"), main.getString("exists")));
        assertEquals(Arrays.asList("t_shard_test_bill_e", "1"), Arrays.asList(entry.getString("table"), entry.getString("level")));

        runtime.selectRows(0);
        // The map view for the selected main table shows t_shard_test_bill$0 mapped to C1 in its
        // first row, and C2 in its second.
        runtime.clickItem("tb_viewmap");
        BaseView map = BaseView.current();
        assertEquals(Arrays.asList("t_shard_test_bill$0", "C1"),
                Arrays.asList(map.getModel().getValue("table_name", 0), map.getModel().getValue("mapper", 0)));
        assertEquals("C2", map.getModel().getValue("mapper", 1));
    }
}
