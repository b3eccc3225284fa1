/*
 * Checks the statistics charts and the periodic statistics timer.
 * XDBStatisticsEditPluginTest.counted provides a statistic record for cbstest_stock that has
 * already run once. The line and bar charts plot one total per run, oldest first, with run times
 * as x-axis labels. The timer service counts each record again when xdb.stat.enable is "true" and
 * skips accounts that a tenant listener reports as removed.
 */
package kd.bos.cbs.plugin.statistics;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.Series;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;
import kd.bos.util.ConfigurationUtil;

class XDBStatisticsChartTest {
    @AfterEach
    void tearDown() {
        XDBStatisticsEditPluginTest.clear();
        // a stopped service's timer task stays scheduled; the next test fires only its own
        kd.bos.thread.ThreadLifeCycleManager.getTimerTasks().forEach(java.util.TimerTask::cancel);
    }

    @Test
    void theLineChartDrawsATotalPerRunOldestFirstAndTheBarChartTheSame() {
        BaseView record = XDBStatisticsEditPluginTest.counted("cbstest_stock");
        long id = (Long) record.getModel().getDataEntity().getPkValue();
        // The first run is backdated to 86_400_000 ms after the epoch so it sorts before the next
        // run. Its total is 0, and the row inserted afterwards makes the second run's total 1.
        DB.update(DBRoute.basedata, "update t_cbs_shard_stat_detail set fcreatetime = ? where fstatisticid = ?",
                new Object[]{new Date(86_400_000L), id});
        DB.update(DBRoute.basedata, "insert into t_cbstest_stock (fid, fbillno) values (1, 'a')", null);
        record.clickItem("bar_statistic");

        ListView list = (ListView) BaseView.openList("bos_cbs_shard_statistic");
        list.selectRows(0);
        list.clickItem("bar_showchart");
        Chart line = BaseView.current().getControl("pointlinechartap");
        Series series = line.getSeries().get(0);
        assertEquals("cbstest_stock", series.getName());
        assertEquals(ChartType.line, series.getType());
        assertEquals(asList(0L, 1L), series.getData());
        // Only the date of the new run is compared, since its minute depends on when the test ran.
        String today = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()).substring(0, 10);
        List<String> labels = line.getXAxes().get(0).getCategorys();
        // Labels use the yyyy-MM-dd HH:mm pattern in the local time zone, so the backdated run's
        // label is formatted the same way.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(86_400_000L)), labels.get(0));
        assertEquals(today, labels.get(1).substring(0, 10));

        // The bar chart is opened directly with the statistic id and entity number as custom
        // params and must show the same totals and labels as the line chart.
        FormShowParameter bar = new FormShowParameter();
        bar.setFormId("bos_cbs_shard_stat_bar");
        bar.setCustomParam("id", id);
        bar.setCustomParam("entityNumber", "cbstest_stock");
        Chart bars = BaseView.open(bar, null).getControl("histogramchartap");
        assertEquals(ChartType.bar, bars.getSeries().get(0).getType());
        assertEquals(asList(0L, 1L), bars.getSeries().get(0).getData());
        assertEquals(labels, bars.getXAxes().get(0).getCategorys());
    }

    @Test
    void thePeriodicRunCountsEveryRecordAgainAndBumpsItsVersion() {
        BaseView record = XDBStatisticsEditPluginTest.counted("cbstest_stock");
        long id = (Long) record.getModel().getDataEntity().getPkValue();
        XDBStatisticsStartTimerService service = new XDBStatisticsStartTimerService();
        // The flag is set only around start and reset in finally so other tests run with it unset.
        ConfigurationUtil.set("xdb.stat.enable", "true");
        try {
            service.start();
            // Firing the timers runs the scheduled count once, giving a second detail row, and the
            // reopened record's version reads 1.
            kd.bos.standin.Host.fireTimers();
        } finally {
            service.stop();
            ConfigurationUtil.set("xdb.stat.enable", null);
        }
        assertEquals(2L, (long) DB.query(DBRoute.basedata, "select count(*) from t_cbs_shard_stat_detail where fstatisticid = ?", new Object[]{id},
                rs -> rs.next() ? rs.getLong(1) : -1));
        BaseView reopened = BaseView.open("bos_cbs_shard_statistic", id);
        assertEquals(1L, reopened.getModel().getValue("version"));
    }

    /**
     * Number of detail rows, that is runs, for the statistic, or -1 if the count query returns no
     * row.
     */
    static long runs(long id) {
        return DB.query(DBRoute.basedata, "select count(*) from t_cbs_shard_stat_detail where fstatisticid = ?", new Object[]{id},
                rs -> rs.next() ? rs.getLong(1) : -1);
    }

    @Test
    void anAccountTheTenantRemovesIsNotCountedUntilItIsAddedAgain() {
        long id = (Long) XDBStatisticsEditPluginTest.counted("cbstest_stock").getModel().getDataEntity().getPkValue();
        XDBStatisticsStartTimerService service = new XDBStatisticsStartTimerService();
        // The listener info names every account of the current environment, and mc.type is set to
        // zk for this test only.
        TenantListenerInfo standin = new TenantListenerInfo("standin", AccountUtils.getAllAccountsOfCurrentEnv());
        System.setProperty("mc.type", "zk");
        ConfigurationUtil.set("xdb.stat.enable", "true");
        try {
            service.start();
            // Reporting the accounts as removed makes the timer run skip them, so the run count
            // stays at 1.
            TenantListenerManager.fire(standin, false);
            kd.bos.standin.Host.fireTimers();
            assertEquals(1L, runs(id));
        } finally {
            // Adding the accounts back in finally lets the next timer run count again, so the run
            // count reaches 2.
            TenantListenerManager.fire(standin, true);
            kd.bos.standin.Host.fireTimers();
            service.stop();
            ConfigurationUtil.set("xdb.stat.enable", null);
            System.clearProperty("mc.type");
        }
        assertEquals(2L, runs(id));
    }
}
