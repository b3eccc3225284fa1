/*
 * Checks the log storage monitor report, which groups log indices by business or physical store
 * and sums index counts and sizes per log bill. Before each test, Host is started, the store is
 * switched on by system property and four index rows are inserted; after each test both are undone
 * so tests stay apart. The report holds its rows in groups, pickGroup returns one group's rows,
 * and a link on entity_name opens a list of that bill's indices.
 */
package kd.bos.cbs.plugin.logorm;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.standin.Host;

class MonitorReportFormPluginTest {
    static final String REPORT = "logorm_monitor_report";

    @BeforeEach
    void setUp() {
        Host.start();
        System.setProperty("logorm.es.enable", "true");
        // Each index's size follows its stored text: 'ab' and 'cde' give the two current indices 2
        // and 3 bytes, and 'f' gives the archive index 1 byte. The t_other index belongs to
        // another table.
        DB.update(DBRoute.basedata, "insert into t_standin_logstore values ('log-standin-t_cbstest_oplog-202601', 'ab'),"
                + " ('log-standin-t_cbstest_oplog-202602', 'cde'), ('log-archive-standin-2025-t_cbstest_oplog-01', 'f'),"
                + " ('log-standin-t_other-1', 'x')", null);
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("logorm.es.enable");
        DB.update(DBRoute.basedata, "delete from t_standin_logstore", null);
    }

    /**
     * Follows the entity_name link for a row and returns each index as name, row count and size.
     * The list is closed so the report is current again for the next link.
     */
    static List<String> indices(BaseView report, int row) {
        report.link("entity_name", row);
        ListView list = (ListView) BaseView.current();
        List<String> names = list.getBillList().getRows().stream()
                .map(r -> r.getString("index_name") + " " + r.get("row_count") + " " + r.getString("data_size")).collect(Collectors.toList());
        list.close();
        return names;
    }

    static List<String> names(ReportView report) {
        return report.getGroups().stream().map(g -> g.getString("name")).collect(Collectors.toList());
    }

    @Test
    void aBusinessGroupSumsItsIndicesPerLogBillAndLinksToThem() {
        ReportView report = (ReportView) BaseView.open(REPORT, null);
        // The business view query returns no flat rows; the data sits in the groups, master first
        // and then archive.
        assertEquals(0, report.query().size());
        assertEquals(asList("主库", "归档：日志归档库"), names(report));
        assertEquals(asList("数据库", "route"), report.getGroupColumns());
        Object[] master = report.pickGroup(0).stream().filter(r -> "cbstest_oplog".equals(r[0])).findFirst().get();
        // The master row for the bill counts its two indices and adds their sizes, 2 + 3 = 5
        // bytes, and routes to business#@master.
        assertArrayEquals(new Object[]{"cbstest_oplog", "t_cbstest_oplog", 2L, "5 bytes", "business#@master"}, master);
        int row = asList(report.pickGroup(0).stream().map(r -> r[0]).toArray()).indexOf("cbstest_oplog");
        assertEquals(asList("log-standin-t_cbstest_oplog-202601 1 2 bytes", "log-standin-t_cbstest_oplog-202602 1 3 bytes"), indices(report, row));

        Object[] archive = report.pickGroup(1).stream().filter(r -> "cbstest_oplog".equals(r[0])).findFirst().get();
        // The archive group holds the single archive index, with route business#log_es_archive.
        assertEquals(1L, archive[2]);
        assertEquals("business#log_es_archive", archive[4]);
        assertEquals(asList("log-archive-standin-2025-t_cbstest_oplog-01 1 1 bytes"), indices(report, row));
    }

    @Test
    void thePhysicalGroupsAreTheClustersAndTheCurrentOneHoldsBothKindsOfIndex() {
        ReportView report = (ReportView) BaseView.open(REPORT, null);
        // The physical view groups by cluster; the current cluster counts all three of the bill's
        // indices, 2 + 3 + 1 = 6 bytes.
        report.getModel().setValue("customenumfiltercolumnap", "physical");
        report.query();
        assertEquals(asList("当前库", "日志归档集群"), names(report));
        assertEquals("ES库", report.getGroupColumns().get(0));
        Object[] current = report.pickGroup(0).stream().filter(r -> "cbstest_oplog".equals(r[0])).findFirst().get();
        assertEquals(3L, current[2]);
        assertEquals("6 bytes", current[3]);
        assertEquals("physical#@master", current[4]);
        // An unknown data source key makes the query builder throw.
        assertThrows(KDException.class, () -> new ElasticMonitorQueryBuilder("business#nowhere"));
    }

    @Test
    void withTheStoreOffTheReportSaysSoAndHasNoGroups() {
        // Clearing the property before opening makes the form report that the store is off, and a
        // query then leaves no groups.
        System.clearProperty("logorm.es.enable");
        ReportView report = (ReportView) BaseView.open(REPORT, null);
        assertTrue(report.getMessages().contains("未启用Elastic日志存储，暂无统计信息。"));
        report.query();
        assertEquals(0, report.getGroups().size());
    }
}
