/*
 * Drives the shard configuration list through its toolbar: adding a config from a template,
 * deleting, and validating and repairing shard table structure. Each test checks the newest
 * message of a view through last, and the stored rows directly through column. linkOpens opens the
 * config view behind the first list row, which run uses to press a config button. Cleanup runs
 * around every test, so each one builds its own configs and tables.
 */
package kd.bos.cbs.plugin.sharding.list;

import static kd.bos.cbs.plugin.sharding.ShardingTestSupport.BILL;
import static kd.bos.cbs.plugin.sharding.ShardingTestSupport.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cbs.plugin.sharding.ShardingTestSupport;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

class ShardingConfigListPluginTest {
    /**
     * Runs both before and after each test so that configs, tasks and shard tables from one test
     * cannot affect the next.
     */
    @BeforeEach
    @AfterEach
    void cleanUp() {
        ShardingTestSupport.cleanUp();
    }

    @Test
    void addsAConfigFromItsTemplateAndRefusesShardingFormsAndAnotherEntitysTable() {
        Host.start();
        ShardingTestSupport.xdbOn();
        // Template row for BILL whose fstrategyparams JSON wraps "range=less10\n"; the new config
        // is expected to hold that text unwrapped.
        DB.update(DBRoute.basedata, "insert into t_cbs_shard_config_tpl (fid, fentitynumber, fshardingfields, fstrategy, fstrategyzh_cn,"
                + " fstrategyparams, fisoem) values (1, ?, 'bizdate', 'DateMonthStrategy', '按月分片', ?, '1')",
                new Object[]{BILL, "{\"strategyparams\":\"range=less10\\n\"}"});
        ListView list = (ListView) BaseView.openList("bos_cbs_shard_config");
        list.clickItem("tb_new");
        BaseView add = BaseView.current();
        // A sharding-related form such as bos_cbs_shard_task is refused with a message, and the
        // entity field stays empty.
        add.f7("entitynumber", "bos_cbs_shard_task");
        assertEquals("分片相关表单不可分片：bos_cbs_shard_task", last(add));
        assertEquals(null, add.getModel().getValue("entitynumber"));
        add.f7("entitynumber", BILL);
        add.click("btn_ensure");
        assertEquals("bos_cbs_shard_config", BaseView.current().getEntityId());
        // After confirming, the saved config has status "0" and the template's sharding field,
        // strategy and params text (taken out of its JSON wrapper).
        assertEquals(Arrays.asList("0", "bizdate", "DateMonthStrategy", "range=less10\n"),
                Arrays.asList(column("select fconfigstatus from t_cbs_shard_config").get(0), column("select fshardingfields from t_cbs_shard_config").get(0),
                        column("select fstrategy from t_cbs_shard_config").get(0), column("select fstrategyparams from t_cbs_shard_config").get(0)));
        BaseView.current().close();
        assertEquals(1, list.getBillList().getRows().size());

        // Once the first config is enabled, choosing shard_test_bill2 is refused with a message
        // naming t_shard_test_bill as a table that already has a config.
        ShardingTestSupport.run(linkOpens(list), "bar_enable");
        list.clickItem("tb_new");
        BaseView.current().f7("entitynumber", "shard_test_bill2");
        assertEquals("已存在同表分片配置：t_shard_test_bill", last(BaseView.current()));
    }

    @Test
    void namesTheStrategyAndDeletesOnlyADisabledConfigWithItsTasks() {
        ListView list = (ListView) BaseView.openList("bos_cbs_shard_config");
        BaseView config = ShardingTestSupport.enabledByMonth(list);
        config.close();
        // The stored strategy name is blanked, yet after updateView the list still shows 按月分片, so
        // the column is filled from the strategy and not only from the stored text.
        DB.update(DBRoute.basedata, "update t_cbs_shard_config set fstrategyzh_cn = ''", null);
        list.updateView();
        assertEquals("按月分片", list.getBillList().getRows().get(0).getString("strategyzh_cn"));

        list.selectRows(0);
        // Deleting is refused while the config is enabled.
        list.clickItem("tb_delete");
        assertEquals("所选记录分片生效中，不允许删除：shard_test_bill。", last(list));
        // bar_reset disables the config. A fast-index row with fid 7 is then added for it so the
        // next delete can be checked to remove that row together with the config and its tasks.
        ShardingTestSupport.run(linkOpens(list), "bar_reset");
        DB.update(DBRoute.basedata, "insert into t_cbs_shard_fast_index (fid, fconfig, fentitynumber) select 7, fid, fentitynumber from t_cbs_shard_config", null);
        list.selectRows(0);
        list.clickItem("tb_delete");
        assertEquals(Collections.emptyList(), column("select fid from t_cbs_shard_fast_index where fid = 7"));
        assertEquals(Collections.emptyList(), column("select fid from t_cbs_shard_config"));
        assertEquals(Collections.emptyList(), column("select fid from t_cbs_shard_task"));
    }

    @Test
    void validatesTheShardsAndRepairsTheOnesThatDiffer() {
        ListView list = (ListView) BaseView.openList("bos_cbs_shard_config");
        ShardingTestSupport.enabledByMonth(list).close();
        list.selectRows(0);
        list.clickItem("tb_table_validate");
        assertEquals("所有分片表结构一致。", last(list));

        // Adding a different extra column to each of two shards makes two tables differ, so
        // validation opens a fix view with two rows.
        DB.execute(DBRoute.basedata, "alter table t_shard_test_bill$202004 add column fextra varchar(10)");
        DB.execute(DBRoute.basedata, "alter table t_shard_test_bill$202003 add column fother varchar(10)");
        list.clickItem("tb_table_validate");
        BaseView fix = BaseView.current();
        assertEquals(2, fix.getModel().getEntryRowCount("entryentity"));
        // The second row's table is kept so that, after the first row is fixed, it can be seen to
        // have moved up to index 0.
        String second = (String) fix.getModel().getValue("inconsistent_table", 1);
        fix.rowClick("entryentity", 0);
        fix.clickItem("bar_fix");
        assertEquals(second, fix.getModel().getValue("inconsistent_table", 0));
        // No row is selected after the fix, so bar_fix asks the user to choose data.
        fix.clickItem("bar_fix");
        assertEquals("请选择要执行的数据。", last(fix));
        fix.clickItem("bar_fix_all");
        assertEquals("修复完成。", last(fix));
        // information_schema holds the names uppercase here. Neither extra column may remain after
        // fix all.
        assertTrue(column("select column_name from information_schema.columns where table_name = 'T_SHARD_TEST_BILL$202004'"
                + " and column_name = 'FEXTRA'").isEmpty());
        assertTrue(column("select column_name from information_schema.columns where table_name = 'T_SHARD_TEST_BILL$202003'"
                + " and column_name = 'FOTHER'").isEmpty());
    }

    /**
     * Follows the link in the first row's entitynumber_name cell and returns the view that became
     * current.
     */
    private static BaseView linkOpens(ListView list) {
        list.link("entitynumber_name", 0);
        return BaseView.current();
    }

    /**
     * The newest message is the last entry of the view's message list.
     */
    private static String last(BaseView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }
}
