/*
 * Tests the relation-table config form and list for an entity. The first test sets up an order, an
 * extra table with one row and a sync config targeting bizdb1. It then walks the form through its
 * save checks: the default row can't be deleted, table and field can't be empty, tables can't
 * repeat, and the table must exist. A valid save confirmed with Yes stores the rows and copies the
 * extra table to the target, and a second form for the same entity is then refused. The second
 * test deletes default rows, reloads them from the list and opens the record read-only.
 */
package kd.bos.cbs.plugin.dts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

class DtsTablesConfigPluginTest {
    /**
     * Returns the entity's stored entry rows as table:configtype sorted by table name, so they
     * compare as a fixed list; the list is empty when the entity has no config.
     */
    static List<String> rows(String entity) {
        return DB.query(DBRoute.basedata, "select e.frelationtable, e.fconfigtype from T_DTS_TABLE_CONFIG h join T_DTS_TABLE_CONFIG_ENTRY e"
                + " on e.fid = h.fid where h.fentitynumber = ? order by e.frelationtable", new Object[]{entity}, rs -> {
                    List<String> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getString(1) + ":" + rs.getString(2));
                    }
                    return list;
                });
    }

    @Test
    void defaultRowsStayAndAChangedManualRowSavesThenResyncsEveryTarget() {
        BaseView order = BaseView.open("cbstest_order", null);
        order.getModel().setValue("billno", "TC-1");
        order.invokeOperation("save");
        DB.execute(DBRoute.basedata, "create table if not exists t_order_ext (fid bigint, fnote varchar(20))");
        DB.execute(DBRoute.basedata, "insert into t_order_ext values (1, 'ext')");
        BaseView sync = BaseView.open("cbs_bdsync_config", null);
        sync.f7("entitynumber", "cbstest_order");
        sync.getModel().setValue("targetroute", "bizdb1");
        sync.clickItem("bar_save");

        BaseView form = BaseView.open("dts_tables_config", null);
        form.f7("entitynumber", "cbstest_order");
        // Picking the entity fills row 0 with a default row of configtype "1"; rows added by hand
        // are stored as "0".
        assertEquals("1", form.getModel().getValue("configtype", 0));
        form.clickItem("save");
        form.rowClick("entryentity", 0);
        // The selected row 0 is a default row, so delete is refused and the row stays.
        form.clickItem("deleteentry");
        assertTrue(form.getMessages().contains("默认配置项不能删除。"));
        form.clickItem("newentry");
        // The new row is row 1; its relationfield is still empty, so save reports that table and
        // field must be filled.
        form.getModel().setValue("relationtable", "t_order_ext", 1);
        form.clickItem("save");
        assertTrue(form.getMessages().contains("关联表和关联字段不能为空。"));
        // Row 0 now names the same table as row 1, and save reports the duplicate before it checks
        // whether the tables exist.
        form.getModel().setValue("relationtable", "t_order_ext", 0);
        form.getModel().setValue("relationfield", "fid", 1);
        form.clickItem("save");
        assertTrue(form.getMessages().contains("关联表存在重复。"));
        form.getModel().setValue("relationtable", "t_cbstest_order", 0);
        // With row 0 restored, an unknown table in row 1 is reported with its name in brackets.
        form.getModel().setValue("relationtable", "t_no_such", 1);
        form.clickItem("save");
        assertTrue(form.getMessages().contains("[t_no_such]关联表不存在。"));
        form.getModel().setValue("relationtable", "t_order_ext", 1);
        form.clickItem("save");
        // A valid save asks for confirmation; answering Yes stores both rows and copies
        // t_order_ext to bizdb1, where its single row is then counted.
        form.answer(MessageBoxResult.Yes);
        assertEquals(java.util.Arrays.asList("t_cbstest_order:1", "t_order_ext:0"), rows("cbstest_order"));
        assertEquals(1, (int) DB.query(DBRoute.of("bizdb1"), "select count(*) from t_order_ext", rs -> rs.next() ? rs.getInt(1) : -1));

        BaseView again = BaseView.open("dts_tables_config", null);
        again.f7("entitynumber", "cbstest_order");
        // A second form for an already configured entity shows the already-exists message and
        // disables save.
        assertTrue(again.getMessages().contains("该实体配置已存在。") && !again.isEnabled("save"));
    }

    @Test
    void reloadNeedsOneRowAndStoresTheDefaultRowsAgain() {
        BaseView form = BaseView.open("dts_tables_config", null);
        form.f7("entitynumber", "cbstest_invoice");
        form.clickItem("save");
        // Deletes every default row of every entity, so the reload below has rows to restore.
        DB.execute(DBRoute.basedata, "delete from T_DTS_TABLE_CONFIG_ENTRY where fconfigtype = '1'");
        ListView list = (ListView) BaseView.openList("dts_tables_config");
        // Reload with no row selected is refused.
        list.clickItem("reload");
        assertTrue(list.getMessages().contains("请选择需要执行的数据。"));
        for (int i = 0; i < list.getBillList().getRows().size(); i++) {
            // Rows are matched by the number of their entitynumber reference.
            if ("cbstest_invoice".equals(list.getBillList().getRows().get(i).getDynamicObject("entitynumber").getString("number"))) {
                list.selectRows(i);
            }
        }
        list.clickItem("reload");
        assertTrue(list.getMessages().contains("重新加载关联表成功。"));
        assertEquals(java.util.Arrays.asList("t_cbstest_invoice:1"), rows("cbstest_invoice"));
        // View opens the record read-only: save is hidden and the status is VIEW.
        list.clickItem("view");
        assertTrue(!BaseView.current().isVisible("save") && BaseView.current().getFormShowParameter().getStatus() == kd.bos.bill.OperationStatus.VIEW);
    }
}
