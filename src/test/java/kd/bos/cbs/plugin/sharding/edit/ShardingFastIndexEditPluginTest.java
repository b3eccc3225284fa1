/*
 * Drives the fast index record that the seeded config opens: its field picker, enabling and its
 * embedded task list. Enabling saves the record at status 1, copies the config's rw mark, sets the
 * config to 4 and writes one moveindex task, which opens. A second enable is refused while the
 * index moves or when the fields are unchanged.
 */
package kd.bos.cbs.plugin.sharding.edit;

import static kd.bos.cbs.plugin.sharding.ShardingTaskTestSupport.FAST_INDEX;
import static kd.bos.cbs.plugin.sharding.ShardingTaskTestSupport.enableFastIndex;
import static kd.bos.cbs.plugin.sharding.ShardingTaskTestSupport.rows;
import static kd.bos.cbs.plugin.sharding.ShardingTaskTestSupport.shown;
import static kd.bos.cbs.plugin.sharding.ShardingTaskTestSupport.sql;
import static kd.bos.cbs.plugin.sharding.ShardingTaskTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import kd.bos.cbs.plugin.sharding.ShardingTaskTestSupport;
import kd.bos.mvc.base.BaseView;

@ExtendWith(ShardingTaskTestSupport.Seeded.class)
class ShardingFastIndexEditPluginTest {
    @Test
    void theConfigOpensTheRecordWhosePickerTicksTheCurrentFields() {
        // Presetting billno makes the picker tick billno and leave customer unticked.
        sql("UPDATE t_cbs_shard_fast_index SET ffastindex = 'billno'");
        BaseView.open("bos_cbs_shard_config", ShardingTaskTestSupport.CONFIG).clickItem("bar_fast_index");
        BaseView fastIndex = BaseView.current();
        fastIndex.click("fastindex");
        BaseView fields = BaseView.current();
        assertEquals("billno=true, customer=false", fields.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.get("fieldnumber") + "=" + r.get("fieldchoose")).collect(java.util.stream.Collectors.joining(", ")));
        // Ticking row 1 (customer) adds it after billno in the returned field list.
        fields.rowClick("entryentity", 1);
        fields.click("btnok");
        assertEquals("billno,customer", fastIndex.getModel().getValue("fastindex"));
    }

    @Test
    void enablingSavesTheRecordMarksTheConfigAndOpensAMoveIndexTask() {
        BaseView task = enableFastIndex("billno");
        Map<String, Object> record = rows("SELECT fstatus, frwmark, foperationlog FROM t_cbs_shard_fast_index").get(0);
        assertEquals("1", record.get("fstatus"));
        assertTrue(record.get("foperationlog").toString().contains("to 【billno】"));
        assertEquals(record.get("frwmark"), value("SELECT frwmark FROM t_cbs_shard_config"));
        // Config status 4 marks the index move under way; the task carries node 1, status 0 and
        // the chosen fields.
        assertEquals("4", value("SELECT fconfigstatus FROM t_cbs_shard_config"));
        Map<String, Object> row = rows("SELECT fid, fconfig, ftasktype, ftasknode, ftaskstatus, ffastindex FROM t_cbs_shard_task WHERE ftasktype = 'moveindex'").get(0);
        assertEquals(FAST_INDEX, row.get("fconfig"));
        assertEquals("moveindex/1/0/billno", row.get("ftasktype") + "/" + row.get("ftasknode") + "/" + row.get("ftaskstatus") + "/" + row.get("ffastindex"));
        assertEquals("bos_cbs_shard_task", task.getEntityId());
        assertEquals(row.get("fid"), task.getModel().getDataEntity().getPkValue());
    }

    @Test
    void enablingIsRefusedWhileTheIndexMovesOrWithTheSameFields() {
        enableFastIndex("billno");
        // The first enable left the config at 4, so this one is refused.
        enableFastIndex("billno,bizdate");
        assertTrue(shown("索引迁移中，请检查分片配置或索引迁移记录。"));
        sql("UPDATE t_cbs_shard_config SET fconfigstatus = '1'");
        // With the config back at 1 and billno already recorded at status 2, choosing billno again
        // is refused as the same fields.
        sql("UPDATE t_cbs_shard_fast_index SET ffastindex = 'billno', fstatus = '2'");
        enableFastIndex("billno");
        assertTrue(shown("快速索引已设置，请重新选择。"));
        // Both refusals leave only the first moveindex task and the config unchanged.
        assertEquals(1L, value("SELECT COUNT(*) FROM t_cbs_shard_task WHERE ftasktype = 'moveindex'"));
        assertEquals("1", value("SELECT fconfigstatus FROM t_cbs_shard_config"));
    }

    @Test
    void theRecordListsItsTasksAndOpensOne() {
        Object taskId = enableFastIndex("billno").getModel().getDataEntity().getPkValue();
        // The record's embedded list shows the one task, and showdetail opens it by its key.
        BaseView form = ShardingTaskTestSupport.openFastIndex();
        assertEquals(1, form.embeddedList().getRows().size());
        form.embeddedList().selectRows(0);
        form.invokeOperation("showdetail");
        assertEquals(taskId, BaseView.current().getModel().getDataEntity().getPkValue());
    }
}
