package kd.bos.cbs.plugin.sharding;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.service.ShardTaskService;

/** Steps of the sharding config forms that several tests take, as a user takes them. */
public final class ShardingTestSupport {
    /** The test bill (src/test/resources/metadata): rows of March 2020 (two) and April 2020 (one). */
    public static final String BILL = "shard_test_bill";
    public static final String TABLE = "t_shard_test_bill";
    /** Rows of the fields form for the test bill, by name: amount, billno, bizdate, customer, id. */
    public static final int BIZDATE = 2;
    public static final int CUSTOMER = 3;
    /** Rows of the strategy form for a date field: day, month, year, date mod, map, custom. */
    public static final int MONTH = 1;
    /** Rows of the strategy form for a text field: hash mod, map, custom. */
    public static final int TEXT_MAP = 1;

    private ShardingTestSupport() {
    }

    /**
     * The sharding forms and tasks read this property: the alias button refuses with it cleared.
     * cleanUp clears it again, so each test turns it on itself.
     */
    public static void xdbOn() {
        System.setProperty("xdb.enable", "true");
    }

    /** Adds the entity's config from the list's new button and returns the config form it opens. */
    public static BaseView addConfig(ListView list, String entity) {
        list.clickItem("tb_new");
        BaseView add = BaseView.current();
        add.f7("entitynumber", entity);
        add.click("btn_ensure");
        // Confirming closes the add form and opens the new config, so the current view is read
        // again rather than reusing add.
        return BaseView.current();
    }

    /** Picks a field, a strategy and the params form's defaults, and saves the config. */
    public static void configure(BaseView config, int fieldRow, int strategyRow) {
        // Each picker opens as the current view, and its OK button returns to config. The row
        // numbers follow the orders given above.
        config.click("shardingfields");
        BaseView.current().rowClick("entryentity", fieldRow);
        BaseView.current().click("btnok");
        config.click("strategyzh_cn");
        BaseView.current().rowClick("entryentity", strategyRow);
        BaseView.current().click("btnok");
        // The params form is accepted as it opens. For date mod that means its default mod of 3.
        config.click("strategyparams");
        BaseView.current().click("btnok");
        config.clickItem("bar_save");
    }

    /** Enables (or resets) the config form's sharding and runs the task as the host's scheduler does. */
    public static void run(BaseView config, String item) {
        // Enabling or resetting opens the task form as the current view. Running the tasks here
        // finishes it synchronously, and the close leaves config on top.
        config.clickItem(item);
        config.answer(MessageBoxResult.Yes);
        ShardTaskService.get().runTasks();
        BaseView.current().close();
    }

    /** The test bill's config, added, set to the month of its date and enabled; its form stays open. */
    public static BaseView enabledByMonth(ListView list) {
        // Sharding must be on before the config is added, or the enable below has nothing to act
        // on.
        xdbOn();
        BaseView config = addConfig(list, BILL);
        configure(config, BIZDATE, MONTH);
        run(config, "bar_enable");
        return config;
    }

    /**
     * The first column of each row as text, in the query's order. No rows gives an empty list.
     */
    public static List<String> column(String sql) {
        return DB.query(DBRoute.basedata, sql, rs -> {
            List<String> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getString(1));
            }
            return values;
        });
    }

    /** Resets the test bill's sharding, removes the configs, tasks and logs, and turns sharding off. */
    public static void cleanUp() {
        // The host is started first because the database and task service below need it. Sharding
        // is turned on so the disable task can run.
        Host.start();
        xdbOn();
        for (String status : column("select fconfigstatus from t_cbs_shard_config where fentitynumber = '" + BILL + "'")) {
            // Status 1 is enabled (tasks done) and 3 is set here for the disable. A config left at
            // 0 or 2 gets no disable task.
            if ("1".equals(status) || "3".equals(status)) {
                // The pending sharddisable task is run before the rows are deleted below, so the
                // shard tables are undone while their config still exists.
                DB.update(DBRoute.basedata, "update t_cbs_shard_config set fconfigstatus = '3' where fentitynumber = ?", new Object[]{BILL});
                DB.update(DBRoute.basedata, "insert into t_cbs_shard_task (fid, fentitynumber, ftasktype, ftaskstatus) values (?, ?, 'sharddisable', '0')",
                        new Object[]{DB.genGlobalLongId(), BILL});
                ShardTaskService.get().runTasks();
            }
        }
        // Every row of these tables is deleted, not only the test bill's.
        for (String table : new String[]{"t_cbs_shard_config", "t_cbs_shard_task", "t_cbs_shard_log", "t_cbs_shard_config_tpl", "t_cbs_shard_dispersion",
                "t_cbs_shard_dispersion_e"}) {
            DB.update(DBRoute.basedata, "delete from " + table, null);
        }
        // Reloaded after the delete so the provider no longer routes by the removed configs. The
        // property is cleared last because the reload and tasks ran with it on.
        XDBConfig.getShardingConfigProvider().reload();
        System.clearProperty("xdb.enable");
    }
}
