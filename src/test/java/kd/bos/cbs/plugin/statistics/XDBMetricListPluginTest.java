/*
 * Seeds six metric rows across three bills and checks the metric list's grouping, deleting and
 * clearing. Grouping saves a statistic with one entry per bill. Each entry holds one sub entry per
 * distinct SQL, with flag, SQL and stack parsed from the stack text. Deleting removes every row of
 * the selected row's bill. Clearing empties the metric table, or the main table from its own list.
 * setUp inserts the rows before each test and tearDown deletes them all.
 */
package kd.bos.cbs.plugin.statistics;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

class XDBMetricListPluginTest {
    /**
     * Stack text in three parts: a first line "[XPM] flag: table", the SQL after "\tSQL:\n", and a
     * stack line. Grouping is expected to split it into TooManyTables(5>3), the SQL and the "at
     * ..." line.
     */
    static final String TOO_MANY = "[XPM] TooManyTables(5>3): t_a\n\tSQL:\nselect fid from t_a where fid = ?\n\tat kd.bos.xdb.xpm.metrics.M.run(M.java:1)";
    /**
     * Its parsed flag is "Execute error:".
     */
    static final String ERROR = "[XPM] Execute error: update t_b set fa = 1\n\t...";

    /**
     * fcreatetime treats the id as seconds since the epoch, so id 3 is stored as 3000 ms and
     * creation time rises with fid.
     */
    static void metric(long id, String bill, String type, String stack) {
        DB.update(DBRoute.basedata, "insert into t_cbs_shard_metric (fid, fbillnumber, fmetricstype, fstack, fcreatetime) values (?, ?, ?, ?, ?)",
                new Object[]{id, bill, type, stack, new Date(id * 1000)});
    }

    /**
     * Bill numbers of every metric row, ordered by fid.
     */
    static List<String> bills() {
        return DB.query(DBRoute.basedata, "select fbillnumber from t_cbs_shard_metric order by fid", null, rs -> {
            List<String> rows = new java.util.ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
            return rows;
        });
    }

    @BeforeEach
    void setUp() {
        Host.start();
        // bill_a gets two identical TOO_MANY rows, one ERROR row and one type "1" row. bill_b gets
        // only a type "1" row, and bill_c one ERROR row.
        metric(1, "bill_a", "0", TOO_MANY);
        metric(2, "bill_a", "0", TOO_MANY);
        metric(3, "bill_a", "0", ERROR);
        metric(4, "bill_a", "1", "other");
        metric(5, "bill_b", "1", "other");
        metric(6, "bill_c", "0", ERROR);
    }

    @AfterEach
    void tearDown() {
        DB.update(DBRoute.basedata, "delete from t_cbs_shard_metric", null);
    }

    @Test
    void groupingSavesAStatisticOfEachBillsDistinctSqlAndOpensIt() {
        ListView list = (ListView) BaseView.openList("bos_cbs_shard_metric");
        list.clickItem("bar_group");
        // Grouping asks for confirmation and runs only on Yes.
        list.answer(MessageBoxResult.Yes);
        BaseView stat = BaseView.current();
        assertTrue(stat.getModel().getValue("number").toString().matches("GS-\\d{8}-\\d{9}"));
        DynamicObjectCollection entries = stat.getModel().getEntryEntity("entryentity");
        assertEquals(asList("bill_a", "bill_b", "bill_c"), asList(entries.get(0).getString("billnumber"),
                entries.get(1).getString("billnumber"), entries.get(2).getString("billnumber")));
        DynamicObjectCollection sqls = entries.get(0).getDynamicObjectCollection("subentryentity");
        // bill_a's two identical TOO_MANY rows merge into one sub entry and its ERROR row adds a
        // second. The type "1" row adds none, which also leaves bill_b with no sub entries.
        assertEquals(2, sqls.size());
        DynamicObject tooMany = sqls.get(1);
        assertEquals("TooManyTables(5>3)", tooMany.getString("flag"));
        assertEquals("select fid from t_a where fid = ?", tooMany.getString("sql"));
        assertEquals("at kd.bos.xdb.xpm.metrics.M.run(M.java:1)", tooMany.getString("stack"));
        assertEquals("Execute error:", sqls.get(0).getString("flag"));
        assertEquals(0, entries.get(1).getDynamicObjectCollection("subentryentity").size());
        stat.close();

        // With the table empty, grouping reports that there is nothing to count, 没有指标信息，不用统计。
        DB.update(DBRoute.basedata, "delete from t_cbs_shard_metric", null);
        list.clickItem("bar_group");
        list.answer(MessageBoxResult.Yes);
        assertTrue(list.getMessages().contains("没有指标信息，不用统计。"));
    }

    @Test
    void deletingRemovesEveryRowOfTheSelectedBillsAndClearingAll() {
        ListView list = (ListView) BaseView.openList("bos_cbs_shard_metric");
        // The first row belongs to bill_a, and deleting it must remove all four bill_a rows in the
        // table, not just one.
        list.selectRows(0);
        list.clickItem("bar_delete");
        list.answer(MessageBoxResult.Yes);
        assertEquals(asList("bill_b", "bill_c"), bills());
        assertEquals(asList("bill_b", "bill_c"), asList(list.getBillList().getRows().get(0).getString("billnumber"),
                list.getBillList().getRows().get(1).getString("billnumber")));

        list.clickItem("bar_clear");
        list.answer(MessageBoxResult.Yes);
        assertEquals(asList(), bills());
        assertEquals(0, list.getBillList().getRows().size());

        // The metric main table has its own list, whose clear also asks first and then removes
        // every row.
        DB.update(DBRoute.basedata, "insert into t_cbs_shard_metric_main (fid, fbillnumber) values (1, 'bill_a'), (2, 'bill_b')", null);
        ListView main = (ListView) BaseView.openList("bos_cbs_shard_metric_main");
        main.clickItem("bar_clear");
        main.answer(MessageBoxResult.Yes);
        // A count of -1 would mean the query returned no row at all.
        assertEquals(0L, (long) DB.query(DBRoute.basedata, "select count(*) from t_cbs_shard_metric_main", null, rs -> rs.next() ? rs.getLong(1) : -1));
        assertEquals(0, main.getBillList().getRows().size());
    }
}
