/*
 * Checks that saving a quick-search config keeps exactly one linked sync config in step with it
 * through the link table t_ft_qs_dts. It also checks that deleting the config removes both the
 * link and the sync config.
 */
package kd.bos.cbs.plugin.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.base.BaseView;

class SearchOperationServicePlugInTest {
    /** The sync configs linked to a quick-search config, a line each. */
    static List<String> syncConfigs(Object searchId) {
        // Joins the link table to the sync configs for the given search config's key.
        return DB.query(DBRoute.basedata, "select c.fbusinesstype, c.fentitynumber, c.fdestinationtype, c.fregion, c.ftimingsequence,"
                + " c.fentityfields, c.fenable from t_ft_qs_dts l join t_dts_datasyncconfig c on c.fid = l.fdtsid where l.fsearchid = ?",
                new Object[]{searchId}, rs -> {
                    List<String> rows = new ArrayList<>();
                    while (rs.next()) {
                        StringBuilder row = new StringBuilder();
                        for (int i = 1; i <= 7; i++) {
                            // Joins the seven columns with "|"; a SQL null appears as the text
                            // null.
                            row.append(i == 1 ? "" : "|").append(rs.getString(i));
                        }
                        rows.add(row.toString());
                    }
                    return rows;
                });
    }

    static int count(String sql, Object param) {
        // Returns -1 when the query yields no row.
        return DB.query(DBRoute.basedata, sql, new Object[]{param}, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    @Test
    void saveKeepsOneSyncConfigInStepAndDeleteRemovesIt() {
        BaseView view = BaseView.open("bos_cbs_qs_config", null);
        view.f7("entitynumber", "cbstest_order");
        view.getModel().setValue("region", "r1");
        view.getModel().setValue("entityfields", "billno,customer");
        view.getModel().setValue("timingsequence", "amount");
        view.clickItem("bar_save");
        Object pk = view.getModel().getDataEntity().getPkValue();
        // The first save creates a sync config of business type quicksearch with destination
        // fulltext and enable 0, copying the region, timing and comma-wrapped fields from the
        // form.
        assertEquals(Arrays.asList("quicksearch|cbstest_order|fulltext|r1|amount|,billno,customer,|0"), syncConfigs(pk));
        // The sync config's key is read now, because after delete the link row is gone.
        long dtsId = DB.query(DBRoute.basedata, "select fdtsid from t_ft_qs_dts where fsearchid = ?", new Object[]{pk},
                rs -> rs.next() ? rs.getLong(1) : 0L);

        view.getModel().setValue("region", "r2");
        view.getModel().setValue("enable", true);
        view.clickItem("bar_save");
        // A second save still leaves one row, now with the new region and enable 1.
        assertEquals(Arrays.asList("quicksearch|cbstest_order|fulltext|r2|amount|,billno,customer,|1"), syncConfigs(pk));

        view.clickItem("bar_delete");
        assertTrue(view.getMessages().contains("删除成功"));
        assertEquals(0, count("select count(*) from t_ft_qs_dts where fsearchid = ?", pk));
        assertEquals(0, count("select count(*) from t_dts_datasyncconfig where fid = ?", dtsId));
    }
}
