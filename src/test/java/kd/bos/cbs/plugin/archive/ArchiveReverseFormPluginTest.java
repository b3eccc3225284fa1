package kd.bos.cbs.plugin.archive;

import static kd.bos.cbs.plugin.archive.AfterArchivingTestSupport.ARCHIVE;
import static kd.bos.cbs.plugin.archive.AfterArchivingTestSupport.BILL;
import static kd.bos.cbs.plugin.archive.AfterArchivingTestSupport.ROUTE;
import static kd.bos.cbs.plugin.archive.AfterArchivingTestSupport.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.standin.Host;
import kd.bos.util.ConfigurationUtil;

class ArchiveReverseFormPluginTest {
    @BeforeEach
    void archive() throws Exception {
        Host.start();
        AfterArchivingTestSupport.reset();
    }

    private static BaseView open(long record) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("id", record);
        params.put("entityNumber", BILL);
        params.put("route", "basedata");
        params.put("archiveRoute", ROUTE);
        return BaseView.open("bos_cbs_archi_reverse", null, params);
    }

    @Test
    void listsArchivedBillsOpensOneAndUndoesTheChosenRows() {
        long record = AfterArchivingTestSupport.archived(1L, "A-1", "A-2");
        BaseView form = open(record);
        BillList list = form.getControl("billlistap");
        assertEquals(2, list.getRows().size());

        form.clickItem("anti_archiving");
        assertTrue(form.getMessages().contains("请选择要执行的数据。"));
        form.link("billno", 1);
        BaseView bill = BaseView.current();
        assertEquals("A-2", bill.getModel().getValue("billno"));
        assertEquals(1, bill.getModel().getEntryEntity("entryentity").size());
        bill.close();

        list.selectRows(0);
        form.clickItem("anti_archiving");
        form.answer(MessageBoxResult.Yes);
        assertEquals(1, count(DBRoute.basedata, "SELECT COUNT(*) FROM t_archi_test_bill WHERE fbillno = 'A-1'"));
        assertEquals(1, count(DBRoute.basedata, "SELECT COUNT(*) FROM t_archi_test_bill_e"));
        assertEquals(1, count(ARCHIVE, "SELECT COUNT(*) FROM t_archi_test_bill_a1"));
        assertEquals(1, count(DBRoute.basedata, "SELECT farchivecount FROM t_cbs_archi_entity"));
        assertEquals(1, list.getRows().size());
        assertTrue(form.getMessages().contains("已成功添加反归档任务。"));
    }

    @Test
    void undoesAllRowsOnlyWithTheSetting() {
        long record = AfterArchivingTestSupport.archived(1L, "B-1", "B-2");
        BaseView form = open(record);
        assertThrows(IllegalArgumentException.class, () -> form.clickItem("all_anti_archiving"));
        form.close();

        ConfigurationUtil.set("archive.allAntiControl.enable", "true");
        try {
            BaseView again = open(record);
            again.clickItem("all_anti_archiving");
            again.answer(MessageBoxResult.Yes);
            assertEquals(2, count(DBRoute.basedata, "SELECT COUNT(*) FROM t_archi_test_bill"));
            assertEquals(0, count(ARCHIVE, "SELECT COUNT(*) FROM t_archi_test_bill_a1"));
        } finally {
            ConfigurationUtil.set("archive.allAntiControl.enable", null);
        }
    }

    @Test
    void refusesAnOpeningWithoutTheEntity() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("id", 1L);
        assertNull(BaseView.open("bos_cbs_archi_reverse", null, params));
    }
}
