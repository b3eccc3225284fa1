/*
 * Tests the sync monitor page against real config rows and the check-record table. Helpers save an
 * enabled fulltext config, read a config's check record as "status result", poll that record, and
 * find an entry row by a field value. The tests run in a fixed order: background sweeps started by
 * opening the monitor, the status, exception and log tabs, the message-queue tab against a local
 * HTTP server, and the check and repair buttons with their refusals. The order matters because the
 * second test looks up the cbstest_invoice config that the first test created and finished.
 */
package kd.bos.cbs.plugin.dts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.service.DtsService;
import kd.bos.mvc.base.BaseView;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DtsMonitorPluginTest {
    /**
     * Turns sync on, maps region mon1 to a local address, saves an enabled datasync config to the
     * fulltext destination for the entity and region, and returns the saved primary key.
     */
    static long fulltextConfig(String entity, String region) {
        System.setProperty("dts.sync.enable", "true");
        System.setProperty("elasticsearch.server.mon1", "127.0.0.1:9200");
        BaseView form = BaseView.open("data_sync_config", null);
        form.f7("entitynumber", entity);
        form.getModel().setValue("businesstype", "datasync");
        form.getModel().setValue("destinationtype", "fulltext");
        form.getModel().setValue("region", region);
        form.getModel().setValue("enable", true);
        form.clickItem("bar_save");
        form.close();
        return (Long) form.getModel().getDataEntity().getPkValue();
    }

    /**
     * Reads the first check record of the config as status and result joined by one space, such as
     * "6 修复成功", or "none" when no row exists.
     */
    static String record(long configId) {
        return DB.query(DBRoute.basedata, "select fstatus, fcheck_result from t_dts_check_record where fdts_config_id = ?", new Object[]{configId},
                rs -> rs.next() ? rs.getInt(1) + " " + rs.getString(2) : "none");
    }

    /** The record of the config once it reaches the status, within five seconds. */
    static String recordAt(long configId, int status) throws InterruptedException {
        // Matching the status followed by a space keeps status 2 from matching 20; on timeout the
        // record as it stands is returned, so the failing assertion shows it.
        for (int i = 0; i < 50 && !record(configId).startsWith(status + " "); i++) {
            Thread.sleep(100);
        }
        return record(configId);
    }

    /**
     * Compares text forms, so a long id matches its string; returns the first matching row index,
     * or throws an AssertionError that lists the rows.
     */
    static int row(BaseView view, String entry, String field, Object value) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(value).equals(String.valueOf(rows.get(i).get(field)))) {
                return i;
            }
        }
        throw new AssertionError("no row " + field + "=" + value + " in " + rows);
    }

    @Test
    @Order(1)
    void theSweepsFinishTheChecksAndRepairsLeftOpen() throws Exception {
        long checked = fulltextConfig("cbstest_invoice", "mon1");
        long repaired = fulltextConfig("cbstest_order", "mon1");
        // Plants open records with status 0 and 4; they are expected to end at 2 and 6, the second
        // with the repair-success result text.
        DB.execute(DBRoute.basedata, "insert into t_dts_check_record values (?, ?, 'open', 0, now())", new Object[]{DB.genLongId("r"), checked});
        DB.execute(DBRoute.basedata, "insert into t_dts_check_record values (?, ?, 'open', 4, now())", new Object[]{DB.genLongId("r"), repaired});
        // Opening and closing the monitor is enough to start the sweeps; the twelve-second sleep
        // gives them time to finish these records.
        BaseView.open("dts_monitor", null).close();
        Thread.sleep(12000);
        assertTrue(record(checked).startsWith("2 数据"), record(checked));
        assertEquals("6 修复成功", record(repaired));
    }

    @Test
    @Order(2)
    void theStatusTabsShowEachConfigWithItsDestinationAndDetails() {
        // No server property exists for region nomon, so after one run the address tab marks that
        // region abnormal and names it in the description.
        fulltextConfig("cbstest_goods_view", "nomon");
        DtsService.runOnce();
        BaseView monitor = BaseView.open("dts_monitor", null);
        DynamicObject addr = monitor.getModel().getEntryEntity("entryentity_addr_status").get(row(monitor, "entryentity_addr_status", "regions", "nomon"));
        assertEquals("异常", addr.getString("regionstatus"));
        assertTrue(addr.getString("regionstatusdesc").contains("nomon"));

        monitor.selectTab("tab_status_list");
        // cbstest_invoice is the config the first test saved and checked, so it shows success here
        // and in its detail.
        int i = row(monitor, "entryentity_status_list", "entity_number", "cbstest_invoice");
        assertEquals("success", monitor.getModel().getValue("dts_status_description", i));
        monitor.link("entity_number", i);
        BaseView detail = BaseView.current();
        assertEquals("cbstest_invoice", detail.getModel().getValue("entity_info"));
        assertEquals("success", detail.getModel().getEntryEntity("entity_sync_detail").get(0).getString("dts_status"));
        detail.close();
        // The tps link opens a detail with five rows; the fifth row has tps_name 1440.
        monitor.link("dts_tps", i);
        BaseView tps = BaseView.current();
        assertEquals(5, tps.getModel().getEntryEntity("entity_tps_detail").size());
        assertEquals(1440, tps.getModel().getEntryEntity("entity_tps_detail").get(4).getInt("tps_name"));
        tps.close();

        monitor.selectTab("tab_exception");
        // The exception search for the nomon entity returns an error that names the region.
        monitor.getModel().setValue("combofield_exc", "cbstest_goods_view");
        monitor.clickItem("search_exc_info");
        assertTrue(monitor.getModel().getEntryEntity("entryentity_exc_list").get(0).getString("dts_exception").contains("nomon"));
        monitor.selectTab("tab_log");
        // A log search without any condition is refused; with the entity chosen, it returns a
        // failed run first.
        monitor.clickItem("search_log_info");
        assertTrue(monitor.getMessages().contains("请至少选择一项查询条件。"));
        monitor.getModel().setValue("combofield_log", "cbstest_goods_view");
        monitor.clickItem("search_log_info");
        assertEquals("failed", monitor.getModel().getEntryEntity("entryentity_log_list").get(0).getString("log_dts_status"));
        monitor.close();
    }

    @Test
    @Order(3)
    void theMqTabAsksTheBrokerForEveryQueueAndRefusesOtherTypes() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the webport setting.
        HttpServer broker = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broker.createContext("/api/queues/dts/kd.bos.service.dts.init_config_queue", exchange -> {
            // The handler gives queue details with 200 only when the Basic header matches u:p, and
            // otherwise gives 401, so a filled row shows that the monitor sent the configured user
            // and password.
            boolean auth = ("Basic " + java.util.Base64.getEncoder().encodeToString("u:p".getBytes(StandardCharsets.UTF_8)))
                    .equals(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = (auth ? "{\"consumer_details\":[{\"consumer_tag\":\"ctag1\",\"channel_details\":{\"peer_host\":\"10.0.0.5\","
                    + "\"peer_port\":41234}}],\"messages\":5,\"messages_ready\":3,\"messages_unacknowledged\":2}"
                    : "{\"error\":\"not_authorized\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(auth ? 200 : 401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broker.start();
        try {
            // mq.server holds newline-separated key=value pairs; the monitor asks host:webport for
            // the init config queue under vhost dts.
            System.setProperty("mq.server", "type=rabbitmq\nhost=127.0.0.1\nwebport=" + broker.getAddress().getPort() + "\nuser=u\npassword=p\nvhost=dts");
            BaseView monitor = BaseView.open("dts_monitor", null);
            monitor.selectTab("tab_mq_list");
            DynamicObject queue = monitor.getModel().getEntryEntity("entryentity_mq_list").get(0);
            // The consumer column reads peer_host:peer_port@consumer_tag, and total, ready and
            // unacknowledged come from messages, messages_ready and messages_unacknowledged.
            assertEquals("10.0.0.5:41234@ctag1|5|3|2", queue.getString("consumer") + "|" + queue.get("total") + "|" + queue.get("ready")
                    + "|" + queue.get("unacknowledged"));
            // With the type set to kafka, the same tab shows a not-supported message instead of a
            // queue row.
            System.setProperty("mq.server", "type=kafka");
            monitor.selectTab("tab_mq_list");
            assertTrue(monitor.getMessages().contains("kafka 暂不支持。"));
            monitor.close();
        } finally {
            // Clears the setting and stops the server even when an assertion fails, so the next
            // test does not pick them up.
            System.clearProperty("mq.server");
            broker.stop(0);
        }
    }

    @Test
    @Order(4)
    void checkThenRepairWriteTheRecordsStatusesAndAreRefusedWhenBusyOrOff() throws Exception {
        // One saved goods record numbered MON-1 gives repair a document to rebuild later.
        BaseView goods = BaseView.open("cbstest_goods", null);
        goods.getModel().setValue("number", "MON-1");
        goods.invokeOperation("save");
        long config = fulltextConfig("cbstest_goods", "mon1");
        DtsService.runOnce();
        BaseView monitor = BaseView.open("dts_monitor", null);
        monitor.selectTab("tab_check_repair");
        monitor.rowClick("entryentity_check_list", row(monitor, "entryentity_check_list", "check_dts_id", config));
        // Repair before any check on this config is refused with a message asking for a
        // consistency check first.
        monitor.clickItem("repair_config");
        assertTrue(monitor.getMessages().contains("需先进行数据一致性校验方可修复。"));
        monitor.clickItem("check_config");
        assertEquals("2 数据一致。", recordAt(config, 2));

        // Deleting the fulltext documents leaves the destination behind the source, so repair must
        // write back exactly one MON-1 document.
        DB.execute(DBRoute.basedata, "delete from t_dts_fulltext_doc where fentitynumber = 'cbstest_goods'");
        monitor.clickItem("repair_config");
        assertEquals("6 修复成功", recordAt(config, 6));
        assertEquals(1, (int) DB.query(DBRoute.basedata, "select count(*) from t_dts_fulltext_doc where fentitynumber = 'cbstest_goods'"
                + " and fdoc like '%MON-1%'", rs -> rs.next() ? rs.getInt(1) : -1));

        // Status 4 makes check refuse with the repair-in-progress message; turning sync off then
        // makes check refuse with the sync-disabled message.
        DB.execute(DBRoute.basedata, "update t_dts_check_record set fstatus = 4 where fdts_config_id = ?", new Object[]{config});
        monitor.clickItem("check_config");
        assertTrue(monitor.getMessages().contains("该同步配置正在修复中,请稍后校验。"));
        System.setProperty("dts.sync.enable", "false");
        try {
            monitor.clickItem("check_config");
            assertTrue(monitor.getMessages().contains("数据同步未启用,校验失败。"));
        } finally {
            // Restores sync and status 6 so the config does not stay blocked for later checks.
            System.setProperty("dts.sync.enable", "true");
            DB.execute(DBRoute.basedata, "update t_dts_check_record set fstatus = 6 where fdts_config_id = ?", new Object[]{config});
        }
        monitor.close();
    }
}
