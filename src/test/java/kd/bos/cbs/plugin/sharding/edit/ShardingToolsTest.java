/*
 * Drives the config form's tools against the test bill: the calc index form, the SQL translate
 * form and the dispersion form. Most tests first enable month sharding by bizdate, so the March
 * and April rows sit in their own tables. The calc form lists the tables a filter reaches,
 * translate rewrites SQL for the chosen route, and dispersion works only while the bill is not
 * sharded. Clean-up runs before and after each test.
 */
package kd.bos.cbs.plugin.sharding.edit;

import static kd.bos.cbs.plugin.sharding.ShardingTestSupport.BILL;
import static kd.bos.cbs.plugin.sharding.ShardingTestSupport.CUSTOMER;
import static kd.bos.cbs.plugin.sharding.ShardingTestSupport.TEXT_MAP;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cbs.plugin.sharding.ShardingTestSupport;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

/** The config form's tools: calc index, SQL translation and dispersion. */
class ShardingToolsTest {
    /**
     * Runs both before and after each test so no config, dispersion or shard table is left for the
     * next one.
     */
    @BeforeEach
    @AfterEach
    void cleanUp() {
        ShardingTestSupport.cleanUp();
    }

    @Test
    void calcIndexListsTheShardsAConditionReaches() {
        BaseView config = ShardingTestSupport.enabledByMonth((ListView) BaseView.openList("bos_cbs_shard_config"));
        config.clickItem("bar_calc");
        BaseView calc = BaseView.current();
        calc.clickItem("bar_calc");
        // With no condition, both month tables are listed.
        assertEquals(Arrays.asList("t_shard_test_bill$202003", "t_shard_test_bill$202004"), column(calc, "table"));
        FilterGrid grid = calc.getControl("filtergridap");
        // A bizdate of April 1 or later reaches only the April table.
        grid.addRow("bizdate", ">=", "2020-04-01");
        calc.clickItem("bar_calc");
        assertEquals(Arrays.asList("t_shard_test_bill$202004"), column(calc, "table"));
        // A condition with no value stops the calculation, and the result entry is left empty.
        grid.addRow("customer", "=", null);
        calc.clickItem("bar_calc");
        assertEquals("存在条件未设置值。", last(calc));
        assertEquals(0, calc.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void calcIndexShowsTheMapStrategysKeys() {
        ShardingTestSupport.xdbOn();
        BaseView config = ShardingTestSupport.addConfig((ListView) BaseView.openList("bos_cbs_shard_config"), BILL);
        // Shards by customer with the text map strategy and the params form's defaults.
        ShardingTestSupport.configure(config, CUSTOMER, TEXT_MAP);
        ShardingTestSupport.run(config, "bar_enable");
        config.clickItem("bar_calc");
        BaseView calc = BaseView.current();
        ((FilterGrid) calc.getControl("filtergridap")).addRow("customer", "=", "C2");
        calc.clickItem("bar_calc");
        assertEquals(Arrays.asList("t_shard_test_bill$1"), column(calc, "table"));
        // The map strategy's rows also show the key that routed to each table.
        assertEquals(Arrays.asList("C2"), column(calc, "mapper"));
    }

    @Test
    void translateGivesTheShardedSqlOfTheEntitysDatabase() {
        ShardingTestSupport.enabledByMonth((ListView) BaseView.openList("bos_cbs_shard_config"));
        BaseView translate = BaseView.open("bos_cbs_shard_translate", null);
        // The form opens on the sys route, where the test bill's sharding applies.
        assertEquals("sys", translate.getModel().getValue("dbroute"));
        ((CodeEdit) translate.getControl("codeeditap")).setText("select fid from t_shard_test_bill where fbizdate < '2020-03-31';");
        translate.clickItem("bar_translate");
        // A bizdate before March 31 reaches only the March table, so the table name is rewritten
        // and one statement is counted.
        assertEquals("SELECT fid FROM t_shard_test_bill$202003 WHERE fbizdate < '2020-03-31';", translate.getModel().getValue("result"));
        assertEquals("1条", ((Label) translate.getControl("count")).getText());
        translate.getModel().setValue("dbroute", "basedata");
        translate.clickItem("bar_translate");
        // On the basedata route the SQL comes back unrewritten and without its trailing semicolon.
        assertEquals("select fid from t_shard_test_bill where fbizdate < '2020-03-31'", translate.getModel().getValue("result"));
    }

    @Test
    void dispersionOfTheChosenFieldsIsTheirDistinctRowsShare() {
        BaseView config = ShardingTestSupport.enabledByMonth((ListView) BaseView.openList("bos_cbs_shard_config"));
        BaseView dispersion = BaseView.open("bos_cbs_shard_dispersion", null);
        dispersion.f7("entitynumber", BILL);
        // Dispersion is refused while the bill is sharded, so the config is reset first.
        assertEquals("该表单配置已分片，不允许计算离散度。", last(dispersion));
        ShardingTestSupport.run(config, "bar_reset");

        dispersion.f7("entitynumber", BILL);
        dispersion.click("shardingfields");
        BaseView.current().rowClick("entryentity", CUSTOMER);
        BaseView.current().click("btnok");
        dispersion.clickItem("bar_save");
        dispersion.clickItem("bar_calc");
        DynamicObject row = dispersion.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals("customer", row.getString("fields"));
        // The bill's three rows hold two distinct customers, and 2 of 3 rounds to 66.67.
        assertEquals(new BigDecimal("66.67"), row.getBigDecimal("dispersion").stripTrailingZeros());
        // A second dispersion form for the same bill is refused because a config for it is already
        // saved.
        BaseView.open("bos_cbs_shard_dispersion", null).f7("entitynumber", BILL);
        assertEquals("已存在该表单配置。", last(BaseView.current()));
    }

    /**
     * Collects one field from every row of the view's entryentity, in row order.
     */
    private static List<String> column(BaseView view, String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            values.add(row.getString(field));
        }
        return values;
    }

    /**
     * Returns the newest message the view has shown; it needs at least one.
     */
    private static String last(BaseView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }
}
