/*
 * Enables monthly sharding to produce log rows, then checks that the log list shows the newest
 * first. It also checks that deleting a row removes it and writes an operation log line, and that
 * clearing asks first and empties the list only on Yes.
 */
package kd.bos.cbs.plugin.sharding.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cbs.plugin.sharding.ShardingTestSupport;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Journal;

class ShardingLogListPluginTest {
    @BeforeEach
    @AfterEach
    void cleanUp() {
        ShardingTestSupport.cleanUp();
    }

    @Test
    void listsTheNewestFirstLogsDeletesAndClears() {
        ShardingTestSupport.enabledByMonth((ListView) BaseView.openList("bos_cbs_shard_config"));
        ListView log = (ListView) BaseView.openList("bos_cbs_shard_log");
        // The start message carries a task id that changes between runs, so it is cut out with a
        // regex before comparing.
        assertEquals(Arrays.asList("enable sharding done, 3 rows moved", "enable sharding started"),
                Arrays.asList(log.getBillList().getRows().get(0).getString("message"),
                        log.getBillList().getRows().get(1).getString("message").replaceAll(", task \\d+", "")));
        log.selectRows(0);
        // Drains Journal so the check below sees only lines written by the delete.
        Journal.take();
        log.clickItem("tb_delete");
        assertTrue(Journal.take().contains("log bos_cbs_shard_log 删除分片操作日志。: 编号shard_test_bill，删除分片操作日志成功。"));
        // One of the two log rows is deleted, leaving a count of 1.
        assertEquals(Arrays.asList("1"), ShardingTestSupport.column("select count(*) from t_cbs_shard_log"));

        log.clickItem("bar_clear");
        // Answering No keeps the remaining row, and only the later Yes clears it.
        log.answer(MessageBoxResult.No);
        assertEquals(1, log.getBillList().getRows().size());
        log.clickItem("bar_clear");
        log.answer(MessageBoxResult.Yes);
        assertEquals(0, log.getBillList().getRows().size());
    }
}
