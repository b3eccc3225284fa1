/*
 * Drives the archive config forms through their views against seeded data. The add form refuses
 * entities that are shard forms, already archived, not enabled or already configured, and
 * otherwise writes a t_cbs_shard_archi row. The condition form takes a year range, checks it
 * against the rows passed in and returns it. The archive form and list are licensed.
 */
package kd.bos.cbs.plugin.sharding.edit;

import static kd.bos.cbs.plugin.sharding.ShardingTaskTestSupport.CONFIG;
import static kd.bos.cbs.plugin.sharding.ShardingTaskTestSupport.rows;
import static kd.bos.cbs.plugin.sharding.ShardingTaskTestSupport.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cbs.plugin.sharding.ShardingTaskTestSupport;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.base.BaseView;

@ExtendWith(ShardingTaskTestSupport.Seeded.class)
class ShardingArchiEditPluginsTest {
    @Test
    void anArchiveConfigIsAddedForAnEnabledDateShardedEntityOnly() {
        BaseView add = BaseView.open("bos_cbs_add_archiconfig", null);
        add.f7("entitynumber", "bos_cbs_shard_task");
        assertTrue(shown("分片相关表单不可进行分库配置：bos_cbs_shard_task。"));
        // A billset row is inserted only for this pick and removed straight after, so the next
        // pick of the same entity gets past the archive check to the enable-status check.
        ShardingTaskTestSupport.sql("INSERT INTO t_cbs_archi_billset (fid, fentitynumber) VALUES (1700000000000600, 'cbstest_order')");
        add.f7("entitynumber", "cbstest_order");
        ShardingTaskTestSupport.sql("DELETE FROM t_cbs_archi_billset WHERE fid = 1700000000000600");
        assertTrue(shown("该单据已配置数据归档，无法进行分库配置。"));
        add.f7("entitynumber", "cbstest_order");
        assertTrue(shown("当前不是分片启用状态"));
        // A refused pick leaves the field empty, so the following pick starts clean.
        assertNull(add.getModel().getValue("entitynumber"));
        add.f7("entitynumber", "cbstest_shardbill");
        add.click("btn_ensure");
        Map<String, Object> archi = rows("SELECT fconfigid, fentitynumber, fstatus FROM t_cbs_shard_archi").get(0);
        // The new archive row points at the seeded CONFIG, names the entity and starts at status
        // 0.
        assertEquals(CONFIG + "/cbstest_shardbill/0", archi.get("fconfigid") + "/" + archi.get("fentitynumber") + "/" + archi.get("fstatus"));
        // the archive config form it opens is licensed: the licence service refuses it
        assertTrue(shown("not opened bos_cbs_shard_archi"));
        add.f7("entitynumber", "cbstest_shardbill");
        assertTrue(shown("已存在分库配置：cbstest_shardbill。"));
    }

    /**
     * Builds June 1 of the given year, with every other field cleared, so the value sits inside
     * that year whatever time zone is used.
     */
    static Object year(int year) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, Calendar.JUNE, 1);
        return c.getTime();
    }

    @Test
    void aConditionIsAYearRangeThatOverlapsNoOtherRow() {
        JSONObject other = new JSONObject();
        other.put("rangejudgecode", 7L);
        // The existing row has combo type 2 and ends in 2010. The first range tried below, 2005 to
        // 2015, overlaps it.
        other.put("archicondijson", "{\"comboType\":\"2\",\"endDate\":" + ((java.util.Date) year(2010)).getTime() + "}");
        java.util.Map<String, Object> params = new java.util.LinkedHashMap<>();
        params.put("archivefield", "bizdate");
        params.put("entryentity", Collections.singletonList(other));
        BaseView form = BaseView.open("bos_cbs_shard_archicondi", null, params);
        IDataModel model = form.getModel();
        model.setValue("condifield", "2");
        // Condition field 2 shows the single date field and condition field 1 shows the range
        // field; the test then keeps 1 for the year range.
        assertTrue(form.isVisible("datefield") && !form.isVisible("daterangefield"));
        model.setValue("condifield", "1");
        assertTrue(!form.isVisible("datefield") && form.isVisible("daterangefield"));
        form.click("btnok");
        assertTrue(shown("请选择年份。"));
        model.setValue("start", year(2012));
        // 2999 lies beyond the allowed upper year, so this range is refused before any overlap
        // check.
        model.setValue("end", year(2999));
        form.click("btnok");
        assertTrue(shown("所选年份不得大于"));
        model.setValue("start", year(2005));
        model.setValue("end", year(2015));
        form.click("btnok");
        assertTrue(shown("与已存在的时间区间重叠："));
        // The range 2015 to 2015 is refused because the end must be later than the start.
        model.setValue("start", year(2015));
        form.click("btnok");
        assertTrue(shown("结束时间要大于开始时间。"));
        // The range 2012 to 2015 starts after the existing row's 2010 end, so it passes and the
        // form closes with its data.
        model.setValue("start", year(2012));
        form.click("btnok");
        assertTrue(form.isClosed());
        Map<?, ?> returned = (Map<?, ?>) form.getReturnData();
        assertEquals("1", ((JSONObject) returned.get("condiDate")).getString("comboType"));
        assertFalse(returned.get("archicondidesc").toString().isEmpty());
    }

    @Test
    void theArchiveConfigAndItsListAreLicensed() {
        // Opening the form or the list returns null when the licence check fails.
        assertNull(BaseView.open("bos_cbs_shard_archi", null));
        assertNull(BaseView.openList("bos_cbs_shard_archi"));
        assertTrue(shown("CBS_ARCHIVE"));
    }
}
