package kd.bos.cbs.plugin.bdsync;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

/** A base-data sync config of a goods record to the business database bizdb1, as a user makes it. */
final class BdsyncTestSupport {
    private BdsyncTestSupport() {
    }

    /** Drops earlier configs, saves a goods record and a config syncing goods to bizdb1; returns the config form. */
    static BaseView newConfig(String goodsNumber) {
        kd.bos.standin.Host.start();
        // Both config tables are cleared so each test starts with only the config it saves here.
        // list() relies on this when it takes the first row.
        DB.execute(DBRoute.basedata, "delete from T_CBS_BDSYNCCONFIG");
        DB.execute(DBRoute.basedata, "delete from t_dts_datasyncconfig where fbusinesstype = 'basetablebroadcast'");
        BaseView goods = BaseView.open("cbstest_goods", null);
        goods.getModel().setValue("number", goodsNumber);
        goods.invokeOperation("save");
        goods.close();
        BaseView form = BaseView.open("cbs_bdsync_config", null);
        form.f7("entitynumber", "cbstest_goods");
        form.getModel().setValue("targetroute", "bizdb1");
        form.clickItem("bar_save");
        return form;
    }

    /** The list of configs with its first row selected. */
    static ListView list() {
        ListView list = (ListView) BaseView.openList("cbs_bdsync_config");
        list.selectRows(0);
        return list;
    }

    /**
     * Returns the first column of the first row, or -1 when the query returns no row.
     */
    static int count(DBRoute route, String sql) {
        return DB.query(route, sql, rs -> rs.next() ? rs.getInt(1) : -1);
    }
}
