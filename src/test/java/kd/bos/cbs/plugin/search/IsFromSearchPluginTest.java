/*
 * Checks the report that tells whether a query on given fields can go to the search engine. Each
 * call sets the entity and fields, runs the query and turns each row into a string.
 */
package kd.bos.cbs.plugin.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.report.ReportView;

class IsFromSearchPluginTest {
    static ReportView report(String entity) {
        ReportView view = (ReportView) BaseView.open("bos_cbs_qs_is_fromes", null);
        // Null skips the entity lookup and leaves the report without an entity.
        if (entity != null) {
            view.f7("entitynumber", entity);
        }
        return view;
    }

    static List<String> query(ReportView view, String fields) {
        view.getModel().setValue("entityfields", fields);
        // Each row goes through Arrays.toString, for example "[true, ]" for a true flag with an
        // empty message.
        return view.query().stream().map(Arrays::toString).collect(Collectors.toList());
    }

    @Test
    void aQueryOnSyncedFieldsGoesToSearch() {
        BaseView config = BaseView.open("bos_cbs_qs_config", null);
        config.f7("entitynumber", "cbstest_invoice");
        config.getModel().setValue("entityfields", "billno,customer");
        config.getModel().setValue("enable", true);
        assertTrue(config.invokeOperation("save").isSuccess());
        try {
            ReportView view = report("cbstest_invoice");
            // Field order does not matter; both fields are synced.
            assertEquals(Arrays.asList("[true, ]"), query(view, "customer,billno"));
            // Empty entries and repeats are ignored; amount is not among the saved fields, so the
            // row is false, with a message naming it.
            assertEquals(Arrays.asList("[false, 字段[amount]未同步到检索引擎。]"), query(view, "billno,,amount,billno"));
        } finally {
            config.invokeOperation("delete");
        }
    }

    @Test
    void withoutAnEntityFieldsOrSyncTheReportSaysSo() {
        assertEquals(Collections.emptyList(), query(report(null), "billno"));
        ReportView view = report("cbstest_goods_view");
        assertEquals(Collections.emptyList(), query(view, null));
        // For an entity without a saved config, the row is false, with a message naming the
        // entity.
        assertEquals(Arrays.asList("[false, 实体[cbstest_goods_view]未开启数据同步或全文检索。]"), query(view, "number"));
    }
}
