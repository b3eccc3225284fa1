/*
 * Checks the transaction report in its overview, scene and history forms, along with the
 * drill-down from a count to a detail list and on to a transaction's log. Transactions for one
 * scene are inserted with the tx helper, the report form is opened, filters are set on its model,
 * and query returns the count rows. The view, type and scene filters are changed in sequence on
 * the same form, so each later query depends on the values earlier steps left set.
 */
package kd.bos.cbs.plugin.kdtx.reporter;

import static kd.bos.cbs.plugin.kdtx.KdtxTestSupport.last;
import static kd.bos.cbs.plugin.kdtx.KdtxTestSupport.scene;
import static kd.bos.cbs.plugin.kdtx.KdtxTestSupport.sql;
import static kd.bos.cbs.plugin.kdtx.KdtxTestSupport.tx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.report.ReportView;

class ReporterFormPluginTest {
    @Test
    void theReportCountsAScenesTransactionsAndDrillsDown() {
        scene(1501, "rep1501");
        // The five transactions are a TCC commit (v1), TCC and EC transactions with status 2 (v2,
        // v3), an EC second-phase failure with compensate 1 (v4), and an EC commit with compensate
        // 2 (v5).
        tx("v1", 1501, 0, 1, 0, 0);
        tx("v2", 1501, 0, 2, 1, 0);
        tx("v3", 1501, 1, 2, 1, 0);
        tx("v4", 1501, 1, 3, 0, 1);
        tx("v5", 1501, 1, 1, 0, 2);
        ReportView view = (ReportView) BaseView.open("kdtx_reporter", null);
        view.getModel().setValue("tx_scene", "1501");
        List<Object[]> rows = view.query();
        // total, success, exception, rollback (TCC only: the EC rollback leaves the total), auto, manual, not repaired
        assertEquals("[4, 1, 2, 1, 1, 0, 1]", Arrays.toString(rows.get(0)));
        assertEquals("4", ((Label) view.getControl("total_tag")).getText());
        // With the scene cleared, the scene view and type 1 give one row per scene, led by scene
        // id and code and limited to EC transactions. Scene 1501 counts v3, v4 and v5, so its
        // total is 3.
        view.getModel().setValue("tx_scene", null);
        view.getModel().setValue("reporter_view", "sceneview");
        view.getModel().setValue("tx_type", "1");
        boolean found = false;
        // Rows are searched rather than indexed, so the result does not depend on row order or on
        // other scenes being listed.
        for (Object[] row : view.query()) {
            found |= Arrays.toString(row).equals("[1501, rep1501, 3, 0, 1, 1, 0, 1]");
        }
        assertTrue(found);
        view.getModel().setValue("reporter_view", "overview");
        view.getModel().setValue("tx_type", "-1");
        view.getModel().setValue("tx_scene", "1501");
        view.query();
        // v4 is the only transaction with compensate status 1, so following row 0's not-repaired
        // count opens a detail report whose first row is v4 with its scene name.
        view.link("not_repair", 0);
        ReportView detail = (ReportView) BaseView.current();
        assertEquals("kdtx_detail_reporter", detail.getFormShowParameter().getFormId());
        assertEquals("[v4, rep1501 scene]", Arrays.toString(Arrays.copyOf(detail.query().get(0), 2)));
        detail.link("xid", 0);
        assertEquals("dtx_log_report", BaseView.current().getFormShowParameter().getFormId());
        // When the detail form is opened directly with entityNumber set to "other", open returns
        // null instead of a view.
        BillShowParameter direct = new BillShowParameter();
        direct.setFormId("kdtx_detail_reporter");
        direct.setCustomParam("entityNumber", "other");
        assertNull(BaseView.open(direct, null));
    }

    @Test
    void theHistoryReportCountsArchivedDaysOfAllTypesOnly() {
        // Two archive rows, dated two days and one day back, give the history date range its
        // bounds; both belong to scene 1502.
        sql("insert into t_cbs_dtx_archive (fxid, fscenes_tx_id, ftx_type, fstatus, fcompensate_status, fcreate_time, farchive_date)"
                + " values ('h1', 1502, 0, 1, 0, CURRENT_TIMESTAMP, DATEADD(DAY, -2, CURRENT_DATE)), ('h2', 1502, 1, 3, 4, CURRENT_TIMESTAMP, DATEADD(DAY, -1, CURRENT_DATE))");
        ReportView view = (ReportView) BaseView.open("kdtx_reporter", null);
        // Switching to history resets the type filter to all (-1) and sets the date range
        // control's min and max to the oldest and newest archive dates.
        view.getModel().setValue("reporter_type", "history");
        assertEquals("-1", view.getModel().getValue("tx_type"));
        DateRangeEdit range = view.getControl("daterange");
        assertEquals(java.sql.Date.valueOf(LocalDate.now().minusDays(2)), range.getMinDate());
        assertEquals(java.sql.Date.valueOf(LocalDate.now().minusDays(1)), range.getMaxDate());
        view.getModel().setValue("tx_type", "0");
        // A specific type is refused for history: the query returns nothing and the last message
        // asks for all types.
        assertTrue(view.query().isEmpty());
        assertEquals("历史报表查询暂不支持事务类型过滤，请选择全部事务类型。", last(view.getMessages()));
        view.getModel().setValue("tx_type", "-1");
        view.getModel().setValue("tx_scene", "1502");
        // Both archived rows count for scene 1502: total 2, with h1 (status 1) in the second
        // column and h2 (status 3) in the third.
        assertEquals("[2, 1, 1, 0, 0, 0, 1]", Arrays.toString(view.query().get(0)));
    }
}
