/*
 * Runs a per-account statistics refresh on a repeating timer once the service is started and
 * statistics are enabled in configuration. A static block fills a shared list of request contexts
 * from every account of the current environment. A tenant listener adds or removes contexts as
 * accounts change, but only when the mc.type system property is ZK. start launches a one-off
 * background thread that schedules StatisticsTask at a fixed rate, wakes every twelve hours and
 * reschedules if the configured day interval has changed. Each run takes a distributed lock,
 * switches into each account's context and refreshes every registered statistics entity.
 */
package kd.bos.cbs.plugin.statistics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.cbs.plugin.statistics.common.entity.StatisticsEntity;
import kd.bos.cbs.plugin.statistics.common.util.XDBStatisticsHelper;
import kd.bos.cbs.plugin.statistics.config.XDBStatisticsConfig;
import kd.bos.cbs.plugin.statistics.service.StatisticsEntityService;
import kd.bos.context.OperationContextCreator;
import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dlock.DLock;
import kd.bos.framework.lifecycle.Service;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.tenant.listener.TenantListener;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;

public final class XDBStatisticsStartTimerService implements Service {

    private static final Log log = LogFactory.getLog(XDBStatisticsStartTimerService.class);

    private static final String SIMPLE_NAME = XDBStatisticsStartTimerService.class.getSimpleName();

    /**
     * Shared by the static setup, the tenant listener and every task run; the copy-on-write list
     * lets the listener add or remove contexts while a run is iterating.
     */
    private static final List<RequestContext> rcList = new CopyOnWriteArrayList<>();

    /**
     * Set by the first successful start and cleared by stop; task runs also read it, so after stop
     * every account is skipped even though the timer keeps firing.
     */
    private final AtomicBoolean started = new AtomicBoolean();

    /**
     * True while the interval is unchanged since the last check, which tells the loop not to
     * schedule another task on the same timer.
     */
    private final AtomicBoolean isSameTask = new AtomicBoolean();

    private String existEntityNumber;
    private long version;

    static {
        List<Account> allAccounts = new ArrayList<>();
        try {
            allAccounts = AccountUtils.getAllAccountsOfCurrentEnv();
        } catch (Exception e) {
            // If the lookup throws, an empty list is used so class loading still completes and
            // only accounts later added by the listener get processed.
            allAccounts = Collections.emptyList();
            log.warn("XDBStatisticsStartTimerService getAllAccountsOfCurrentEnv failed: " + e.getMessage(), e);
        }
        for (Account account : allAccounts) {
            RequestContext rc = RequestContext.create();
            rc.setAccountId(account.getAccountId());
            rc.setTenantId(account.getTenantId());
            rcList.add(rc);
        }
        TenantListenerManager.addTenantListener(new TenantListener() {
            @Override
            public void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo) {
                try {
                    String typeString = System.getProperty("mc.type");
                    if ("ZK".equalsIgnoreCase(typeString)) {
                        for (Account account : tenantListenerInfo.getAccountList()) {
                            RequestContext rc = RequestContext.create(false);
                            rc.setTenantId(tenantListenerInfo.getTenantnumber());
                            rc.setAccountId(account.getAccountId());
                            rcList.add(rc);
                        }
                    }
                } catch (Exception e) {
                    OperationContextCreator.getOrCreateForBos();
                    log.error("TenantListener onTenantAccountsAdded failed: " + e.getMessage(), e);
                }

            }

            @Override
            public void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo) {
                try {
                    String typeString = System.getProperty("mc.type");
                    if ("ZK".equalsIgnoreCase(typeString)) {
                        for(Account account : tenantListenerInfo.getAccountList()) {
                            // Removes every context matching both the account id and the tenant
                            // number, so duplicate entries for that account are dropped together.
                            rcList.removeIf(requestContext -> requestContext.getAccountId().equals(account.getAccountId())
                                    && requestContext.getTenantId().equals(tenantListenerInfo.getTenantnumber()));
                        }
                    }
                } catch (Exception e) {
                    OperationContextCreator.getOrCreateForBos();
                    log.error("TenantListener onTenantAccountsRemoved failed: " + e.getMessage(), e);
                }
            }
        });
    }

    @Override
    public void start() {
        if (!XDBStatisticsConfig.isEnabled()) {
            return;
        }
        // Only the caller that flips the flag from false to true goes on; repeated or concurrent
        // calls return without scheduling anything.
        if (!started.compareAndSet(false, true)) {
            return;
        }
        // The anchor becomes 00:00:00.000 on day 1 of the current week (Calendar.SUNDAY), so runs
        // line up with that midnight rather than with the moment start was called.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);// 小时
        calendar.set(Calendar.MINUTE, 0);// 分钟
        calendar.set(Calendar.SECOND, 0);// 秒
        calendar.set(Calendar.MILLISECOND, 0);// 毫秒
        calendar.set(Calendar.DAY_OF_WEEK, 1);// 从周日开始

        ThreadPools.executeOnce("XDB-STATISTICS-THREAD-ONCE", () -> {
            Timer timer = new Timer("XDB-STATISTICS-SCHEDULE", true);
            TimerTask timerTask = null;
            Thread thread = Thread.currentThread();
            while (!thread.isInterrupted()) {
                int dayInterval = XDBStatisticsConfig.getDayInterval();
                Date date = calendar.getTime();
                // Steps forward by whole intervals until the first time after now; e.g. with an
                // interval of 7 on a Wednesday, last Sunday 00:00 becomes next Sunday 00:00, and
                // the period is 7 * 24 * 3600000 = 604800000 ms.
                while (date.before(new Date())) {
                    date = addDay(date, dayInterval);
                }

                // A task is scheduled on the first pass, and afterwards only after an interval
                // change cancelled the previous one.
                if (!isSameTask.get()) {
                    timerTask = ThreadLifeCycleManager.wrapTimerTask(new StatisticsTask());
                    timer.scheduleAtFixedRate(timerTask, date, dayInterval * 24 * 3600000L);
                }

                // 每半天检查一次间隔天数配置是否变更
                setHourSleep(12);

                int curDayInterval = XDBStatisticsConfig.getDayInterval();
                // Compares the interval used for scheduling with the one read after the sleep; on
                // a change the task is cancelled and purged, so the next pass schedules a new one
                // from the same Sunday anchor.
                if (dayInterval == curDayInterval) {
                    isSameTask.set(true);
                } else {
                    timerTask.cancel();
                    timer.purge();
                    isSameTask.set(false);
                }
            }
        });
    }

    /**
     * An interrupt during the wait is logged and the method returns early, so the loop re-reads
     * the configuration sooner.
     */
    private void setHourSleep(long hour) {
        try {
            TimeUnit.HOURS.sleep(hour);
        } catch (InterruptedException e) {
            log.error("xdb stat sleep error" + e.getMessage(), e);
        }
    }

    /**
     * One timer firing: it refreshes statistics for every known account under a cluster-wide lock.
     */
    private class StatisticsTask extends TimerTask {

        @Override
        public void run() {
            Thread.currentThread().setName("XDB-STATISTICS-SCHEDULE-TASK");
            StatisticsEntityService ses = StatisticsEntityService.get();
            DLock lock = DLock.create("/xdb/statistics/schedule");
            // tryLock does not wait, so when another holder has the lock this firing does nothing
            // and the work is left to that holder.
            if (lock.tryLock()) {
                try {
                    // Iterates a snapshot, so contexts the listener adds or removes during a run
                    // take effect on the next run.
                    for (RequestContext rc : new ArrayList<>(rcList)) {
                        try {
                            // Makes this account the current request context, so the configuration
                            // check, the queries and the transaction below act on this account.
                            RequestContext.copyAndSet(rc);
                            if (isAccountEnabled()) {
                                List<StatisticsEntity> curStatisticsEntityList = ses.queryAllStatistics();
                                if (curStatisticsEntityList.isEmpty()) {
                                    continue;
                                }

                                // All entities of one account are refreshed in one new
                                // transaction, each getting its version stamped with the current
                                // time after its statistics are computed.
                                try (TXHandle h = TX.requiresNew("xdb.schedule.statistic")) {
                                    for (StatisticsEntity se : curStatisticsEntityList) {
                                        XDBStatisticsHelper.statisticsEntityNumber(se.getEntityNumber(), se.getId());
                                        ses.updateStatisticsVersion(se.getEntityNumber(), new Date());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A failure is logged for this account only and the loop continues
                            // with the next account.
                            log.error("xdb stat error for account " + rc.getAccountId() + ": " + e.getMessage(), e);
                        }
                    }
                } catch (Exception e) {
                    log.error("xdb stat error: " + e.getMessage(), e);
                } finally {
                    // Released in finally so a failed run does not keep the lock into the next
                    // period.
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Scans the current list in order and stores the first entity number also present in the other
     * list, with the matching entry's version; if nothing matches, both fields keep their previous
     * values.
     */
    private void setExistEntityNumberAndVersion(List<StatisticsEntity> statisticsEntityList,
                                                List<StatisticsEntity> curStatisticsEntityList) {
        boolean isBroken = false;
        for (StatisticsEntity statisticsEntity : curStatisticsEntityList) {
            String entityNumber = statisticsEntity.getEntityNumber();
            for (StatisticsEntity se : statisticsEntityList) {
                if (se.getEntityNumber().equals(entityNumber)) {
                    existEntityNumber = entityNumber;
                    version = se.getVersion();
                    isBroken = true;
                    break;
                }
            }
            if (isBroken) {
                break;
            }
        }
    }

    private boolean isAccountEnabled() {
        // Needs both the service's started flag and the per-account switch from configuration.
        return started.get() && XDBStatisticsConfig.isAccountEnable();
    }

    /**
     * Adds calendar days rather than fixed milliseconds, so the result stays at midnight across a
     * daylight-saving change.
     */
    private Date addDay(Date date, int num) {
        Calendar startDT = Calendar.getInstance();
        startDT.setTime(date);
        startDT.add(Calendar.DAY_OF_MONTH, num);
        return startDT.getTime();
    }

    @Override
    public void stop() {
        // Only clears the flag; the scheduling thread and timer keep running, but task runs then
        // skip every account.
        started.set(false);
    }

    @Override
    public boolean isStarted() {
        return started.get();
    }

    @Override
    public String getName() {
        return SIMPLE_NAME;
    }
}
