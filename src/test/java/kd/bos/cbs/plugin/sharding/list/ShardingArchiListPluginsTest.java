/*
 * Tests the archive runtime list and the archive dashboard against rows seeded by
 * ShardingTaskTestSupport.Seeded. One test checks how the list renders an empty original route.
 * The other opens a dashboard from a list link and checks that its detail rows follow the shard
 * tables that exist after a refresh. It then checks that showdetail opens the task behind the
 * selected row.
 */
package kd.bos.cbs.plugin.sharding.list;

import static kd.bos.cbs.plugin.sharding.ShardingTaskTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import kd.bos.cbs.plugin.sharding.ShardingTaskTestSupport;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

@ExtendWith(ShardingTaskTestSupport.Seeded.class)
class ShardingArchiListPluginsTest {
    @Test
    void anEmptyOriginalRouteShowsTheCurrentDatabase() {
        // Existing rows are cleared first so the list holds only the two rows inserted next.
        sql("DELETE FROM t_cbs_shard_archirt");
        sql("INSERT INTO t_cbs_shard_archirt (fid, fentitynumber, fshardtable, foriginalroute, ftargetroute) VALUES "
                + "(11, 'cbstest_shardbill', 't_cbstest_shardbill$2023', '', 'scm_archive'), (12, 'cbstest_shardbill', 't_cbstest_shardbill$2024', 'scm', 'scm_archive')");
        ListView list = (ListView) BaseView.openList("bos_cbs_shard_archirt");
        // Row 11 stores an empty foriginalroute and is shown as 当期库, while row 12 shows its stored
        // 'scm' unchanged.
        assertEquals("当期库,scm", list.getBillList().getRows().stream().map(r -> r.getString("originalroute")).collect(Collectors.joining(",")));
    }

    /**
     * Collects the shardtable value of each row of the view's entryentity, in row order.
     */
    static List<String> details(BaseView kanban) {
        return kanban.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("shardtable")).collect(Collectors.toList());
    }

    @Test
    void aDashboardLinkRebuildsItsRouteDetailsAndListsItsTasks() {
        sql("INSERT INTO t_cbs_shard_task (fid, fconfig, ftasktype, ftaskstatus, fentitynumber) VALUES (1700000000000400, 1700000000000300, 'shardarchive', '2', 'cbstest_shardbill')");
        sql("INSERT INTO t_cbs_shard_archikanban (fid, fentitynumber, fconfigid, farchiconfig_id) VALUES (1700000000000500, 'cbstest_shardbill', "
                + ShardingTaskTestSupport.CONFIG + ", 1700000000000300)");
        ((ListView) BaseView.openList("bos_cbs_shard_archikanban")).link("configid_name", 0);
        BaseView kanban = BaseView.current();
        assertEquals(java.util.Arrays.asList("t_cbstest_shardbill$2023", "t_cbstest_shardbill$2024"), details(kanban));
        // Dropping the 2024 shard table means the refresh must rebuild the details from the tables
        // that still exist, leaving only the 2023 row.
        sql("DROP TABLE \"T_CBSTEST_SHARDBILL$2024\"");
        kanban.invokeOperation("refresh");
        assertEquals(java.util.Collections.singletonList("t_cbstest_shardbill$2023"), details(kanban));
        // Showing the detail of the first embedded row opens the task inserted above, whose
        // fconfig 1700000000000300 matches the dashboard's farchiconfig_id, so its pk must be
        // 1700000000000400.
        kanban.embeddedList().selectRows(0);
        kanban.invokeOperation("showdetail");
        assertEquals(1700000000000400L, BaseView.current().getModel().getDataEntity().getPkValue());
    }
}
