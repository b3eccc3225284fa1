/*
 * Drives the base-data sync configuration form end to end. One config is saved through a test
 * helper. Fresh forms then try to save again and are refused for a missing entity, a target on the
 * same physical database, a duplicate and a missing target, while table counts show nothing extra
 * was written. The first saved record is then reopened to check that its key fields are locked.
 */
package kd.bos.cbs.plugin.bdsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.base.BaseView;

class BdsyncConfigPluginTest {
    @Test
    void saveRefusesTheSameDatabaseAndDuplicatesElseWritesTheSyncConfig() {
        BaseView form = BdsyncTestSupport.newConfig("BC-1");
        assertEquals("id", form.getModel().getValue("timingsequence"));
        // The saved config also writes a row to t_dts_datasyncconfig; the expected string joins
        // its six selected columns with '|' in select order.
        assertEquals("cbstest_goods|basetablebroadcast|businessdb|bizdb1|id|1", DB.query(DBRoute.basedata,
                "select fentitynumber, fbusinesstype, fdestinationtype, fregion, ftimingsequence, fenable from t_dts_datasyncconfig"
                        + " where fbusinesstype = 'basetablebroadcast'", rs -> {
                    rs.next();
                    return rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4) + "|" + rs.getString(5) + "|" + rs.getString(6);
                }));
        // The key is kept before closing so the same record can be reopened at the end.
        Object pk = form.getModel().getDataEntity().getPkValue();
        form.close();

        BaseView again = BaseView.open("cbs_bdsync_config", null);
        again.clickItem("bar_save");
        assertTrue(again.getMessages().contains("请填写“实体”。"), again.getMessages().toString());
        again.f7("entitynumber", "cbstest_goods");
        // Once an entity is chosen, "sys" must not be offered as a target route.
        assertFalse(again.<ComboEdit>getControl("targetroute").getComboItems().stream().map(ComboItem::getValue)
                .collect(Collectors.toList()).contains("sys"));
        again.getModel().setValue("targetroute", "basedata");
        again.clickItem("bar_save");
        assertTrue(again.getMessages().contains("对象实体所在物理库与目标业务库对应的物理库相同，无需进行同步。"));
        again.getModel().setValue("targetroute", "bizdb1");
        again.clickItem("bar_save");
        assertTrue(again.getMessages().contains("已存在相同配置，请勿重复新增。"));
        // Still one row, so none of the refused saves wrote anything.
        assertEquals(1, BdsyncTestSupport.count(DBRoute.basedata, "select count(*) from T_CBS_BDSYNCCONFIG"));
        again.close();

        // an entity of the business database with no target chosen: the save is refused and no sync config is left
        BaseView noTarget = BaseView.open("cbs_bdsync_config", null);
        noTarget.f7("entitynumber", "cbstest_bizgoods");
        noTarget.clickItem("bar_save");
        assertEquals("[请填写“目标业务库”。]", noTarget.getMessages().toString());
        assertEquals(1, BdsyncTestSupport.count(DBRoute.basedata, "select count(*) from t_dts_datasyncconfig where fbusinesstype = 'basetablebroadcast'"));
        noTarget.close();

        BaseView reopened = BaseView.open("cbs_bdsync_config", pk);
        // Both fields must be disabled on an existing record.
        assertFalse(reopened.isEnabled("entitynumber") || reopened.isEnabled("targetroute"));
        reopened.close();
    }
}
