/*
 * Checks that a shard config template keeps the strategy params edited in their dialog, and that
 * bar_gen_sql exports a selected template as an SQL file. Clicking the strategyparams field opens
 * a dialog. Its values are written back to the field as JSON and read back into the dialog when it
 * is reopened. The export is found through the "url: " line written to Journal, and its content
 * through the bytes stored under that url in the temp file cache.
 */
package kd.bos.cbs.plugin.sharding.list;

import static kd.bos.cbs.plugin.sharding.ShardingTestSupport.BILL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cbs.plugin.sharding.ShardingTestSupport;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Journal;

class ShardingConfigTemplateListPluginTest {
    @BeforeEach
    @AfterEach
    void cleanUp() {
        ShardingTestSupport.cleanUp();
    }

    @Test
    void aTemplateKeepsItsParamsAndExportsAsSql() {
        ListView list = (ListView) BaseView.openList("bos_cbs_shard_config_tpl");
        list.clickItem("tb_new");
        BaseView tpl = BaseView.current();
        tpl.f7("entitynumber", BILL);
        tpl.getModel().setValue("shardingfields", "bizdate");
        tpl.getModel().setValue("strategy", "DateModStrategy");
        // The dialog starts from range=less10 and mod=4 is added, so the stored JSON holds both
        // lines in that order.
        tpl.click("strategyparams");
        BaseView.current().getModel().setValue("mod", "4");
        BaseView.current().click("btnok");
        assertEquals("{\"strategyparams\":\"range=less10\\nmod=4\\n\"}", tpl.getModel().getValue("strategyparams"));
        tpl.click("strategyparams");
        // Reopening parses the JSON back, so mod is shown as the number 4.
        assertEquals(new BigDecimal("4"), BaseView.current().getModel().getValue("mod"));
        BaseView.current().click("btnok");
        tpl.clickItem("bar_save");
        assertTrue(tpl.isClosed());
        assertTrue(list.getMessages().contains("保存成功。"));

        list.selectRows(0);
        // Drains Journal so that the next take returns only lines written by the export.
        Journal.take();
        list.clickItem("bar_gen_sql");
        // The url is whatever follows the five-character prefix "url: ".
        String url = Journal.take().stream().filter(l -> l.startsWith("url: ")).findFirst().get().substring(5);
        String sql = new String(CacheFactory.getCommonCacheFactory().getTempFileCache().get(url), StandardCharsets.UTF_8);
        assertTrue(url.endsWith("kd_biz_xx_form_sc_tpl.sql"), url);
        // The INSERT must carry the saved template's pk and its entity number as its first values.
        assertTrue(sql.contains("INSERT INTO T_CBS_SHARD_CONFIG_TPL (FID, FENTITYNUMBER, FNUMBER, FSHARDINGFIELDS, FSTRATEGYZH_CN, FSTRATEGYPARAMS,"
                + " FSTRATEGY, FISOEM) VALUES(" + list.getBillList().getRows().get(0).getPkValue() + ", 'shard_test_bill'"), sql);
        assertEquals("导出成功。", list.getMessages().get(list.getMessages().size() - 1));
    }
}
