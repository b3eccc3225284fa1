/*
 * Drives the sharding config form for the test bill, from its pickers through enable, task run and
 * reset, and checks the forms and tables. The field, strategy and params pickers each return
 * values into the config model. Enabling writes a task that ShardTaskService runs to move rows
 * into month tables, and reset moves them back. Every test starts and ends with the support
 * class's clean-up, so no config, task or shard table carries over.
 */
package kd.bos.cbs.plugin.sharding.edit;

import static kd.bos.cbs.plugin.sharding.ShardingTestSupport.BILL;
import static kd.bos.cbs.plugin.sharding.ShardingTestSupport.BIZDATE;
import static kd.bos.cbs.plugin.sharding.ShardingTestSupport.MONTH;
import static kd.bos.cbs.plugin.sharding.ShardingTestSupport.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cbs.plugin.sharding.ShardingTestSupport;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.xdb.service.ShardTaskService;

class ShardingConfigEditPluginTest {
    /**
     * Row 3 of the date-field strategy list (day 0, month 1, year 2, date mod 3).
     */
    private static final int DATE_MOD = 3;
    private static final int CUSTOM = 5;

    /**
     * Runs both before and after each test so a failed test cannot leave a config, a task or a
     * shard table for the next one.
     */
    @BeforeEach
    @AfterEach
    void cleanUp() {
        ShardingTestSupport.cleanUp();
    }

    /**
     * Turns on xdb before the list opens and returns the config form that the new button opens for
     * the test bill.
     */
    private static BaseView newConfig() {
        ShardingTestSupport.xdbOn();
        return ShardingTestSupport.addConfig((ListView) BaseView.openList("bos_cbs_shard_config"), BILL);
    }

    @Test
    void picksUpToThreeFieldsAStrategyTheFieldAllowsAndItsParams() {
        BaseView config = newConfig();
        config.click("shardingfields");
        BaseView fields = BaseView.current();
        assertEquals(5, fields.getModel().getEntryRowCount("entryentity"));
        // Each click toggles a row, so 0, 1, 1, 3, 1, 2 leaves rows 0, 1, 2 and 3 ticked. That is
        // four fields, one more than allowed.
        for (int row : new int[]{0, 1, 1, 3, 1, BIZDATE}) {
            fields.rowClick("entryentity", row);
        }
        fields.click("btnok");
        assertEquals("最多选择三个属性。", last(fields));
        // Clicking rows 0, 3 and 1 again unticks them, which leaves only bizdate.
        fields.rowClick("entryentity", 0);
        fields.rowClick("entryentity", 3);
        fields.rowClick("entryentity", 1);
        fields.click("btnok");
        assertEquals("bizdate", config.getModel().getValue("shardingfields"));
        // After a field is picked the strategy is still empty until one is chosen.
        assertEquals("", config.getModel().getValue("strategy"));

        config.click("strategyzh_cn");
        BaseView strategies = BaseView.current();
        assertEquals(6, strategies.getModel().getEntryRowCount("entryentity"));
        strategies.rowClick("entryentity", MONTH);
        // The strategy list keeps one choice, so the later click on date mod replaces month.
        strategies.rowClick("entryentity", DATE_MOD);
        strategies.click("btnok");
        assertEquals(Arrays.asList("DateModStrategy", "日期求模分片"),
                Arrays.asList(config.getModel().getValue("strategy"), config.getModel().getValue("strategyzh_cn")));

        config.click("strategyparams");
        BaseView params = BaseView.current();
        // Date mod opens with a default of 3 shards; 101 is over the limit of 100.
        assertEquals(new BigDecimal("3"), params.getModel().getValue("mod"));
        params.getModel().setValue("mod", "101");
        params.click("btnok");
        assertEquals("分片数量不能超过100。", last(params));
        params.getModel().setValue("mod", "1");
        params.getModel().setValue("keymapper", "range=less100");
        params.click("btnok");
        assertEquals("自定义参数不能包含关键字：range。", last(params));
        params.getModel().setValue("keymapper", null);
        params.click("btnok");
        // The saved params put the form's range=less10 ahead of mod, one key per line with a
        // trailing newline.
        assertEquals("range=less10\nmod=1\n", config.getModel().getValue("strategyparams"));
    }

    @Test
    void reopenedParamsShowWhatWasSetAndAreAcceptedAgain() {
        BaseView config = newConfig();
        config.getModel().setValue("shardingfields", "bizdate");
        config.getModel().setValue("strategy", "DateModStrategy");
        config.getModel().setValue("strategyparams", "range=less10\nmod=1\n");
        config.click("strategyparams");
        BaseView params = BaseView.current();
        // Reopening date-mod params shows an empty key mapper and accepts them unchanged.
        assertEquals("", params.getModel().getValue("keymapper"));
        params.click("btnok");
        assertTrue(params.isClosed());

        config.getModel().setValue("strategy", "custom_strategy");
        config.getModel().setValue("strategyparams", "range=less10\ncust_class=x.CustomStrategy\nrate=2\n");
        config.click("strategyparams");
        params = BaseView.current();
        // For a custom strategy, the cust_class line goes to the class field and the remaining
        // lines go to the custom params field.
        assertEquals(Arrays.asList("x.CustomStrategy", "rate=2"),
                Arrays.asList(params.getModel().getValue("customclass"), params.getModel().getValue("customparams")));
        params.click("btnok");
        assertTrue(params.isClosed());
        assertEquals("range=less10\ncust_class=x.CustomStrategy\nrate=2\n", config.getModel().getValue("strategyparams"));
    }

    @Test
    void enableChecksTheConfigAndItsTaskMovesTheRowsIntoShardsThatResetUndoes() {
        BaseView config = newConfig();
        config.clickItem("bar_save");
        config.clickItem("bar_enable");
        config.answer(MessageBoxResult.Yes);
        // Enabling an empty saved config fails the config check before any task is made.
        assertTrue(last(config).startsWith("Incorrect config: no sharding field"), last(config));
        ShardingTestSupport.configure(config, BIZDATE, DATE_MOD);
        // A mod of 0 is outside 1 to 100, so enabling is refused again.
        config.getModel().setValue("strategyparams", "mod=0");
        config.clickItem("bar_enable");
        config.answer(MessageBoxResult.Yes);
        assertTrue(last(config).startsWith("Incorrect config: mod must be 1 to 100"), last(config));

        config.getModel().setValue("strategy", "DateMonthStrategy");
        config.getModel().setValue("strategyparams", "range=less10\n");
        config.clickItem("bar_enable");
        config.answer(MessageBoxResult.Yes);
        // While the enable task waits, the config sits at status 2 and its rw mark starts with the
        // table name and '#'.
        assertEquals(Arrays.asList("2"), column("select fconfigstatus from t_cbs_shard_config"));
        assertTrue(column("select frwmark from t_cbs_shard_config").get(0).startsWith("t_shard_test_bill#"));
        assertEquals("bos_cbs_shard_task", BaseView.current().getEntityId());
        assertEquals(Arrays.asList("shardenable|0"), column("select ftasktype || '|' || ftaskstatus from t_cbs_shard_task"));
        // Enabling again while the task is pending is refused on each try.
        for (int i = 0; i < 2; i++) {
            config.clickItem("bar_enable");
            config.answer(MessageBoxResult.Yes);
            assertTrue(last(config).startsWith("数据尚未迁移完成"), last(config));
        }

        ShardTaskService.get().runTasks();
        assertEquals(Arrays.asList("1"), column("select fconfigstatus from t_cbs_shard_config"));
        // Month sharding by bizdate sends the two March rows to the 202003 table and the April row
        // to the 202004 table.
        assertEquals(Arrays.asList("1001", "1002"), column("select fid from t_shard_test_bill$202003 order by fid"));
        assertEquals(Arrays.asList("1003"), column("select fid from t_shard_test_bill$202004"));
        // The ORM still counts all three rows across the shards.
        assertEquals(3, ORM.create().count("test", BILL, null));

        BaseView.current().close();
        ShardingTestSupport.run(config, "bar_reset");
        assertEquals(Arrays.asList("0"), column("select fconfigstatus from t_cbs_shard_config"));
        // Reset drops every shard table and puts all three rows back in the base table. The schema
        // view stores table names in upper case.
        assertEquals(Collections.emptyList(), column("select table_name from information_schema.tables where table_name like 'T_SHARD_TEST_BILL$%'"));
        assertEquals(Arrays.asList("1001", "1002", "1003"), column("select fid from t_shard_test_bill order by fid"));
    }

    @Test
    void clearsTheCacheAndOpensTheEntitysFormsOnlyWithShardingOn() {
        BaseView config = newConfig();
        ShardingTestSupport.configure(config, BIZDATE, MONTH);
        // With xdb off, the alias tool is refused before anything else is checked.
        System.clearProperty("xdb.enable");
        config.clickItem("bar_alias");
        assertEquals("请先开启水平分表配置。", last(config));

        ShardingTestSupport.xdbOn();
        ShardingTestSupport.run(config, "bar_enable");
        config.clickItem("bar_clear_cache");
        config.answer(MessageBoxResult.Yes);
        assertEquals("清理成功。", last(config));
        config.clickItem("bar_view");
        assertEquals(BILL, BaseView.current().getEntityId());
        BaseView.current().close();
        config.clickItem("bar_calc");
        assertEquals(BILL, BaseView.current().getFormShowParameter().getCustomParam("number"));
        BaseView.current().close();

        config.clickItem("bar_alias");
        BaseView alias = BaseView.current();
        // Row 0 maps the main table to its '$_' alias; row 1 gives the entry table's alias.
        assertEquals(Arrays.asList("0", "t_shard_test_bill", "t_shard_test_bill$_"), Arrays.asList(alias.getModel().getValue("type", 0),
                alias.getModel().getValue("origintable", 0), alias.getModel().getValue("aliastable", 0)));
        assertEquals("t_shard_test_bill_e$_", alias.getModel().getValue("aliastable", 1));
    }

    /**
     * Returns the newest message the view has shown; it needs at least one.
     */
    private static String last(BaseView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }
}
