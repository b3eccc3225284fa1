/*
 * Exercises the transaction monitor pages, each opened on one scene through page. It covers
 * listing exceptions and business ids, retry, timed-out rollback, unlocking bills, viewing branch
 * parameters and manual compensation. Each test inserts its own scene and transactions with the tx
 * helper, selects report rows and clicks toolbar items. It then checks the last message and the
 * rows written to the transaction, log and business tables. Where two rows exist, the test finds
 * the one it needs instead of assuming an order.
 */
package kd.bos.cbs.plugin.kdtx.rpt;

import static kd.bos.cbs.plugin.kdtx.KdtxTestSupport.last;
import static kd.bos.cbs.plugin.kdtx.KdtxTestSupport.page;
import static kd.bos.cbs.plugin.kdtx.KdtxTestSupport.scene;
import static kd.bos.cbs.plugin.kdtx.KdtxTestSupport.sql;
import static kd.bos.cbs.plugin.kdtx.KdtxTestSupport.tx;
import static kd.bos.cbs.plugin.kdtx.KdtxTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.report.ReportView;

class TxFormPluginTest {
    @Test
    void theCompensatePageListsThePagesExceptionsWithTheirBusinessIds() {
        scene(801, "list801");
        // Of the four transactions, only l1 and l2 are EC second-phase failures; l3 is an EC
        // commit and l4 a TCC failure.
        tx("l1", 801, 1, 3, 0, 1);
        tx("l2", 801, 1, 3, 1, 4);
        tx("l3", 801, 1, 1, 0, 0);
        tx("l4", 801, 0, 3, 0, 1);
        // Twelve business ids are attached to l1, more than the page's id column shows.
        for (int i = 0; i < 12; i++) {
            sql("insert into t_cbs_dtx_business (fxid, fbusiness_id) values ('l1', ?)", "B" + i);
        }
        ReportView view = page("dtx_ec_compensate", 801);
        assertTrue(((ComboEdit) view.getControl("search_tx_sceneid")).getComboItems().toString().contains("801:list801 scene"));
        List<Object[]> rows = view.query();
        // The EC compensate page lists only l1 and l2.
        assertEquals(2, rows.size());
        String ids = (String) view.getReportList().getReportModel().getRowData(rows.get(0)[0].equals("l1") ? 0 : 1).get("businessids");
        // The id column joins ids with ", " and holds 10 of l1's 12.
        assertEquals(10, ids.split(", ").length);
        // Filtering on result type 4 leaves l2, the one with compensate status 4.
        view.getModel().setValue("search_result_type", "4");
        assertEquals("l2", view.query().get(0)[0]);
        // The EC query page lists all three EC transactions of the scene and leaves out the TCC
        // transaction l4.
        assertEquals(3, page("dtx_ec_query_report", 801).query().size());
    }

    @Test
    void aRetryCompletesAnExceptionAndRefusesOthers() {
        scene(802, "retry802");
        tx("r1", 802, 1, 3, 1, 1);
        tx("r2", 802, 1, 1, 0, 0);
        ReportView view = page("dtx_ec_query_report", 802);
        // Each action first checks the selection: with nothing selected it asks for a transaction,
        // and viewing a log takes exactly one.
        view.clickItem("retry");
        assertEquals("请选择需要操作的事务。", last(view.getMessages()));
        view.selectRows(0, 1);
        view.clickItem("view_log");
        assertEquals("只能选择一个事务查看。", last(view.getMessages()));
        // Finds which of the two rows is r1 rather than assuming an order.
        int failed = "r1".equals(view.query().get(0)[0]) ? 0 : 1;
        view.selectRows(failed);
        view.clickItem("retry");
        assertEquals("重试成功。", last(view.getMessages()));
        // A retry of r1 sets its status to 2, counts one manual rollback retry and writes a log of
        // action type 4.
        assertEquals(2, (int) value("select fstatus from t_cbs_dtx_transaction where fxid = 'r1'"));
        assertEquals(1, (int) value("select fman_rollback_retry_count from t_cbs_dtx_transaction where fxid = 'r1'"));
        assertEquals(4, (int) value("select faction_type from t_cbs_dtx_log where fxid = 'r1'"));
        // r2 is committed, so the same retry is refused with its xid in the message.
        view.selectRows(1 - failed);
        view.clickItem("retry");
        assertEquals("[r2] 不能进行此操作。", last(view.getMessages()));
    }

    @Test
    void aHungTccTransactionRollsBackAndItsLogShowsTheTccCode() {
        scene(803, "tcc803");
        // p1 is a TCC transaction still in prepare (status 0).
        tx("p1", 803, 0, 0, 0, 1);
        ReportView view = page("dtx_query_report", 803);
        view.selectRows(0);
        view.clickItem("prepare_timeout_rollback");
        assertEquals("回滚成功。", last(view.getMessages()));
        view.selectRows(0);
        // Once rolled back, p1 no longer qualifies, so a second rollback is refused.
        view.clickItem("prepare_timeout_rollback");
        assertEquals("[p1] 不能进行此操作。", last(view.getMessages()));
        view.link("xid", 0);
        ReportView log = (ReportView) BaseView.current();
        assertEquals("dtx_log_report", log.getFormShowParameter().getFormId());
        // The log of a prepare-timeout rollback carries action type 6.
        assertEquals(6, log.getReportList().getReportModel().getRowData(0).get("action_type"));
        log.link("xid", 0);
        assertEquals("dtx_query_business", BaseView.current().getFormShowParameter().getFormId());
    }

    @Test
    void unlockReleasesAnUnfinishedTransactionsBills() {
        scene(804, "lock804");
        tx("u1", 804, 1, 3, 0, 1);
        // One bill of type ap_pay is tied to u1 so there is something to show and unlock.
        sql("insert into t_cbs_dtx_business (fxid, fbusiness_type, fbusiness_id) values ('u1', 'ap_pay', 'P1')");
        ReportView view = page("dtx_ec_compensate", 804);
        view.selectRows(0);
        view.clickItem("view_businessids");
        assertEquals("P1", ((ReportView) BaseView.current()).getReportList().getReportModel().getRowData(0).get("business_id"));
        // Unlock asks for confirmation; answering Yes performs it and marks the bill row unlocked
        // (flocked "0").
        view.clickItem("unlock");
        view.answer(MessageBoxResult.Yes);
        assertEquals("解锁事务[u1]相关的业务单据成功。", last(view.getMessages()));
        assertEquals("0", value("select flocked from t_cbs_dtx_business where fxid = 'u1'"));
        // A second unlock finds no locked bill and reports failure with that reason.
        view.clickItem("unlock");
        view.answer(MessageBoxResult.Yes);
        assertEquals(" 无法解锁事务[u1]相关的业务单据,[事务[u1]没有锁定的业务单据]。", last(view.getMessages()));
    }

    @Test
    void aBranchsParamsShowAsJsonOrDownloadPastTheLimit() {
        scene(805, "branch805");
        tx("b1", 805, 0, 3, 0, 1);
        // Parameters are stored as JSON bytes per branch; br805a holds the 12 bytes of
        // {"amount":1}.
        sql("insert into t_cbs_dtx_branch (fbranch_id, fxid, fseq, fstatus, fparas_bytes) values ('br805a', 'b1', 1, 1, ?), ('br805b', 'b1', 2, 3, ?)",
                "{\"amount\":1}".getBytes(), "{\"amount\":2}".getBytes());
        ReportView view = page("dtx_compensate", 805);
        view.selectRows(0);
        view.clickItem("view_branch_params");
        BaseView params = BaseView.current();
        assertEquals(2, params.getModel().getEntryRowCount("branchentity"));
        params.rowClick("branchentity", 1);
        // The selected branch's JSON is shown pretty-printed; carriage returns are stripped so the
        // comparison holds on any line ending.
        assertEquals("{\n  \"amount\" : 2\n}", ((CodeEdit) params.getControl("codeeditap")).getText().replace("\r", ""));
        // With the size limit at 5 bytes, br805a's 12-byte parameters are offered as a download
        // named after the branch instead of being shown. The property is cleared in finally so
        // later tests see the default.
        System.setProperty("kdtx.branchRegister.download.paramsize", "5");
        try {
            params.rowClick("branchentity", 0);
        } finally {
            System.clearProperty("kdtx.branchRegister.download.paramsize");
        }
        assertTrue(last(params.getMessages()).contains("name=br805a.json"));
        // The download does not leave a file in the working directory.
        assertFalse(new File("br805a.json").exists());
    }

    @Test
    void aManualCompensationByAnAddedOperationHandlesTheTransaction() {
        scene(806, "manual806");
        tx("m1", 806, 0, 3, 0, 1);
        ReportView view = page("dtx_compensate", 806);
        view.selectRows(0);
        view.clickItem("manual_compensate");
        BaseView select = BaseView.current();
        // Confirming with no operation row is refused.
        select.click("btnok");
        assertEquals("请先选择操作。", last(select.getMessages()));
        addOperation(select, "refund");
        assertEquals("refund", select.getModel().getValue("fcode", 0));
        addOperation(select, "spare");
        // Row 0 (refund) is renamed through btnedit and row 1 (spare) is deleted, leaving one row
        // with the new name.
        select.rowClick("EntryEntity", 0);
        select.clickItem("btnedit");
        BaseView.current().getModel().setValue("fname", "退款二");
        BaseView.current().click("btnok");
        assertEquals("退款二", select.getModel().getValue("fname", 0));
        select.rowClick("EntryEntity", 1);
        select.clickItem("btndelet");
        assertEquals(1, select.getModel().getEntryRowCount("EntryEntity"));
        // Confirm now closes the picker with return data 1, and the report row's compensate status
        // becomes 3.
        select.click("btnok");
        assertTrue(select.isClosed());
        assertEquals(1, select.getReturnData());
        assertEquals("手工补偿成功。", last(view.getMessages()));
        assertEquals(3, view.getReportList().getReportModel().getRowData(0).get("compensate_status"));
        // The log remark records the chosen operation as its code followed by its edited name.
        assertTrue(((String) value("select fremark from t_cbs_dtx_log where fxid = 'm1'")).contains("refund 退款二"));
        view.selectRows(0);
        view.clickItem("manual_compensate");
        select = BaseView.current();
        // m1 is already handled, so a new compensation is refused and the picker stays open.
        addOperation(select, "again");
        select.click("btnok");
        assertEquals("[m1] 不能进行此操作。", last(select.getMessages()));
        assertFalse(select.isClosed());
    }

    /**
     * Adds one operation row through the edit dialog that btnnew opens. Code and name both take
     * the given value, the address is built from it, and confirming returns to the picker.
     */
    private static void addOperation(BaseView select, String code) {
        select.clickItem("btnnew");
        BaseView edit = BaseView.current();
        edit.getModel().setValue("fcode", code);
        edit.getModel().setValue("fname", code);
        edit.getModel().setValue("fadress", "http://127.0.0.1/" + code);
        edit.click("btnok");
    }
}
