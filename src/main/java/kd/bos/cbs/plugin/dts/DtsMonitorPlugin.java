/*
 * Backs a data-sync monitoring form and also runs two background jobs for it. Each tab fills its
 * grid when selected or when a toolbar button is clicked: sync configs with a live destination
 * probe, per-config sync status, DTS queue counters from the RabbitMQ management API, a paged
 * exception list, sync logs, and a consistency check and repair list. Check and repair share one
 * record per config in t_dts_check_record, whose fstatus goes 0, 1, then 2 or 3 for a check and 4,
 * 5, then 6 or 7 for a repair. Button clicks write the first states and finish the work on a pool
 * thread, while the static jobs finish records still in 0/1 or 4/5 on the master node. Both paths
 * take the same two distributed locks, so check work from either side is serialized by one lock
 * and repair work by the other.
 */
package kd.bos.cbs.plugin.dts;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bundle.BosRes;
import kd.bos.bundle.Resources;
import kd.bos.cbs.plugin.dts.common.ConfigPicker;
import kd.bos.cbs.plugin.dts.common.DtsCheckInfo;
import kd.bos.cbs.plugin.dts.common.DtsConstants;
import kd.bos.cbs.plugin.dts.common.RabbitRestTool;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dlock.DLock;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.business.DtsBusinessTypeFactory;
import kd.bos.dts.check.address.DestinationCheckerFactory;
import kd.bos.dts.check.consistence.Checker;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.enmu.DtsDestTypeEnum;
import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.dts.log.DateUtil;
import kd.bos.dts.log.DtsStatusQuery;
import kd.bos.dts.log.query.PageInfo;
import kd.bos.dts.service.DtsMQueueDefManager;
import kd.bos.dts.service.DtsService;
import kd.bos.dts.syncconfig.DestinationRuleConfigHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.QueueManager;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.orm.datasync.agent.UpgraderStatus;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.bos.util.ThreadLocals;

/**
 * 数据同步监控
 */
public class DtsMonitorPlugin extends AbstractFormPlugin implements HyperLinkClickListener, DtsConstants, TabSelectListener, ItemClickListener, ClickListener {

    private static final Log logger = LogFactory.getLog(DtsMonitorPlugin.class);

    /**
     * Resource project name passed to the ResManager and BosRes lookups here, so localized texts
     * resolve against this plugin's resources.
     */
    private static final String PROJECT_NAME = "bos-cbs-plugin";

    /**
     * Static and shared by all plugin instances; only the two jobs scheduled in init use it, and a
     * fixed-rate job never overlaps itself, so at most two of its three threads are busy.
     */
    private static ScheduledExecutorService ses = Executors.newScheduledThreadPool(3);

    //查询大小
    private static final int QUERY_SIZE = 100;

    //最大查询数，默认3000条
    private static final int MAX_SIZE;

    static {
        // Runs once when the class is initialized, so the jobs start with the first use of this
        // plugin in the JVM, not once per form instance, and nothing here cancels them afterwards.
        init();
        // Read from the dts.monitor.query.size system property with a default of 3000; a
        // non-numeric value throws during class initialization and the class then fails to load.
        MAX_SIZE = Integer.parseInt(System.getProperty("dts.monitor.query.size", "3000"));
    }

    /**
     * The check job first runs 1 second after scheduling and then every 600 seconds; the repair
     * job first runs after 10 seconds and then every 720 seconds. With scheduleAtFixedRate, an
     * exception that escapes a run stops all later runs of that job.
     */
    private static void init() {
        // 配置检查任务
        ses.scheduleAtFixedRate(ThreadLifeCycleManager.wrapRunnable(() -> {
            // Pool threads are reused, so the name is set at the start of every run to label
            // whichever thread picked the job up.
            Thread.currentThread().setName("DTSMonitor-CheckTask");
            // 启用数据同步且当前节点为主节点时执行
            if (DtsUtils.dtsEnable() && DtsService.isMaster()) {
                checkTask();
            }
            // Releases the thread's thread-local state after each run so nothing from this run is
            // left on the pooled thread for the next job.
            ThreadLocals.release();
        }), 1, 10 * 60, TimeUnit.SECONDS);

        // 配置修复任务
        ses.scheduleAtFixedRate(ThreadLifeCycleManager.wrapRunnable(() -> {
            Thread.currentThread().setName("DTSMonitor-RepairTask");
            // 启用数据同步且当前节点为主节点时执行
            if (DtsUtils.dtsEnable() && DtsService.isMaster()) {
                repairTask();
            }
            ThreadLocals.release();
        }), 10, 12 * 60, TimeUnit.SECONDS);
    }

    /**
     * Finishes checks that are queued or running, status 0 or 1, for every account of the
     * environment. tryLock does not wait: when a check started from the form or another node holds
     * the lock, the whole run is skipped and the records are picked up on a later tick. Each
     * record that is processed ends at status 2 with the checker's message.
     */
    private static void checkTask() {
        DLock dLock = DLock.create("/dlock/dts/monitor/config/check");
        if (dLock.tryLock()) {
            try {
                List<Account> accounts = DtsUtils.getAllAccountsOfCurrentEnv();
                // Each account gets its own lifecycle scope and RequestContext, so the queries and
                // the checker below see that account and tenant as current.
                accounts.forEach(account -> {
                    ThreadLifeCycleManager.start();
                    RequestContext context = RequestContext.create();
                    context.setAccountId(account.getAccountId());
                    context.setTenantId(account.getTenantId());
                    // An upgrade in progress skips this account only; the lambda return moves on
                    // to the next account.
                    if (UpgraderStatus.status.isUpgradering()) {
                        return;
                    }
                    try {
                        // The left join is narrowed by the WHERE on dcr.fstatus, so only configs
                        // that already have a check record in status 0 or 1 come back; configs
                        // never checked do not appear.
                        List<DtsCheckInfo> rets = DB.query(DBRoute.base, "SELECT dd.fentitynumber,dd.fbusinesstype,dd.fdestinationtype,dd.fregion,dcr.fid from t_dts_datasyncconfig dd left join t_dts_check_record dcr on dd.fid = dcr.fdts_config_id where dcr.fstatus = 0 or dcr.fstatus = 1", rs -> {
                            List<DtsCheckInfo> list = new ArrayList<>(4);
                            while (rs.next()) {
                                String entitynumber = rs.getString("fentitynumber");
                                String businesstype = rs.getString("fbusinesstype");
                                String regions = rs.getString("fregion");
                                String destinationtype = rs.getString("fdestinationtype");
                                // Resolves the destination rule from the same four columns that
                                // getRuleConfigByCheck reads from a grid row.
                                DestinationRuleConfig destinationConfig = DestinationRuleConfigHelper.getDestinationConfig(businesstype, regions, destinationtype, entitynumber);
                                // fid here is the check record's id from the joined table, used as
                                // the key for the status update below.
                                long checkId = rs.getLong("fid");
                                DtsCheckInfo checkInfo = new DtsCheckInfo(checkId, destinationConfig);
                                list.add(checkInfo);

                            }
                            return list;
                        });
                        // Records are checked one after another; an exception from one aborts the
                        // rest of this account's list, and those records stay in status 0 or 1 for
                        // the next tick.
                        rets.forEach(o -> {
                            Map<String, String> check = Checker.check(o.getDestinationRuleConfig());
                            String msg = check.get("msg");
                            // The message is cut to its first 200 characters, so a 250-character
                            // checker message is stored as characters 0 to 199; status 2 marks the
                            // check as done.
                            DB.execute(DBRoute.basedata,
                                    "update t_dts_check_record set fcheck_result=?,fstatus=? where fid=?"
                                    , new Object[] { msg.length() > 200 ? msg.substring(0, 200) : msg, 2,
                                            o.getId() });
                        });
                    } catch (Exception e) {
                        logger.error("DtsMonitor ConfigTask error: " + e.getMessage(), e);
                    } finally {
                        ThreadLifeCycleManager.end();
                    }
                });
            } finally {
                // Released in finally so an exception while listing accounts cannot leave the lock
                // held and block later runs and checks started from the form.
                dLock.unlock();
            }
        }
    }

    /**
     * Same flow as checkTask, but for records in status 4 or 5 left by repairs started from the
     * form; each one goes through checkAndRepair and ends at status 6.
     */
    private static void repairTask() {
        DLock dLock = DLock.create("/dlock/dts/monitor/config/repair");
        if (dLock.tryLock()) {
            try {
                List<Account> accounts = DtsUtils.getAllAccountsOfCurrentEnv();
                accounts.forEach(account -> {
                    ThreadLifeCycleManager.start();
                    RequestContext context = RequestContext.create();
                    context.setAccountId(account.getAccountId());
                    context.setTenantId(account.getTenantId());
                    if (UpgraderStatus.status.isUpgradering()) {
                        return;
                    }
                    try {
                        List<DtsCheckInfo> rets =
                                DB.query(DBRoute.base, "SELECT dd.fentitynumber,dd.fbusinesstype,dd.fdestinationtype,dd.fregion,dcr.fid  from t_dts_datasyncconfig dd left join t_dts_check_record dcr on dd.fid = dcr.fdts_config_id where dcr.fstatus = 4 or dcr.fstatus = 5", rs -> {
                                    List<DtsCheckInfo> list = new ArrayList<>(4);
                                    while (rs.next()) {
                                        String entitynumber = rs.getString("fentitynumber");
                                        String businesstype = rs.getString("fbusinesstype");
                                        String regions = rs.getString("fregion");
                                        String destinationtype = rs.getString("fdestinationtype");
                                        DestinationRuleConfig destinationConfig = DestinationRuleConfigHelper
                                                .getDestinationConfig(businesstype, regions, destinationtype, entitynumber);
                                        long checkId = rs.getLong("fid");
                                        DtsCheckInfo checkInfo = new DtsCheckInfo(checkId, destinationConfig);
                                        list.add(checkInfo);
                                    }
                                    return list;
                                });
                        rets.forEach(o -> {
                            // A status of "1" in the result means success and stores the localized
                            // success text; anything else stores the checker's msg as is, without
                            // the 200-character cut used for checks.
                            Map<String, Object> ret = Checker.checkAndRepair(o.getDestinationRuleConfig());
                            DB.execute(DBRoute.basedata, "update t_dts_check_record set fcheck_result=?,fstatus=? where fid=?",
                                    new Object[] {
                                            Objects.equals("1", ret.get("status")) ? ResManager.loadKDString("修复成功",
                                                    "DtsRepairSuccess", PROJECT_NAME) : ret.get("msg"),
                                            6, o.getId() });
                        });
                    } catch (Exception e) {
                        logger.error("DtsMonitor RepairTask error: " + e.getMessage(), e);
                    } finally {
                        ThreadLifeCycleManager.end();
                    }
                });
            } finally {
                dLock.unlock();
            }
        }
    }

    /**
     * Wires the tab, the hyperlink columns of the status grid and the toolbar buttons to this
     * plugin; without it none of the handlers below fire.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
        EntryGrid entryGrid = getView().getControl("entryentity_status_list");
        entryGrid.addHyperClickListener(this);
        // Item clicks arrive with the key of the clicked button inside these toolbars, which
        // itemClick switches on.
        this.addItemClickListeners("entity_number", "toolbarap_addr_status", "toolbarap_MQ_INFO",
                "toolbarap_status_list", "toolbarap_exc_info", "toolbarap_check", "toolbarap_repair", "toolbarap_log_info");
    }

    /**
     * Maps each toolbar button to its loader; unknown keys reach default and do nothing.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "reflush_addr_status":
                createConfigStatusList();
                break;
            case "reflush_mq_info":
                createMqInfo();
                break;
            case "reflush_status_list":
                createSyncStatusList();
                break;
            case "check_config":
                configCheck();
                break;
            case "search_exc_info":
                // The exception search always restarts at page 1 with 100 rows per page.
                createExceptionList(1, QUERY_SIZE);
                break;
            case "repair_config":
                repairConfig();
                break;
            case "search_log_info":
                createLogInfo();
                break;
            case "reflush_check_list":
                createCheckInfoList();
                break;
            default:
                break;
        }
    }

    /**
     * Refills the log grid from the current search fields; setReturnData and updateView push the
     * rebuilt entity back to the client.
     */
    private void createLogInfo() {
        Control control = this.getView().getControl("entryentity_log_list");
        DynamicObject dynamicObject = control.getModel().getDataEntity(true);
        setLogInfo(dynamicObject);
        control.getView().setReturnData(dynamicObject);
        control.getView().updateView();
    }

    /**
     * Rebuilds the log rows from querySyncLog. Old rows are cleared first, so a search that is
     * refused or returns nothing leaves the grid empty rather than showing the previous result.
     */
    private void setLogInfo(DynamicObject dataEntity) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity_log_list");
        if (!rows.isEmpty()) {
            rows.clear();
        }
        IDataModel model = this.getModel();
        String entityNumber = (String) model.getValue("combofield_log");
        String businessType = (String) model.getValue("combofield_log_type");
        // At least one of the two filters is required; with both empty the query is not run.
        if (StringUtils.isEmpty(entityNumber) && StringUtils.isEmpty(businessType)) {
            this.getView().showTipNotification(
                    BosRes.get("bos-cbs-plugin", "DtsNoSelectSearchTerm", "请至少选择一项查询条件。", new Object[0]));
            return;
        }
        List<Map<String, String>> maps = DtsStatusQuery.get().querySyncLog(entityNumber, businessType);
        if (CollectionUtils.isEmpty(maps)) {
            return;
        }
        // A row whose conversion throws is logged and skipped, and the remaining rows are still
        // added.
        for (Map<String, String> map : maps) {
            try {
                DynamicObject addRow = new DynamicObject(rows.getDynamicObjectType());
                addRow.set("log_budinesstype", map.get("businesstype"));
                // An unrecognised destination type gives null here and is shown as an empty
                // string.
                DtsDestTypeEnum typeEnum = DtsDestTypeEnum.from(map.get("destination_type"));
                addRow.set("log_destinationtype", typeEnum != null ? typeEnum.getValue() : "");
                addRow.set("log_dts_count", map.get("dts_count"));
                addRow.set("log_dts_exception", map.get("dts_exception"));
                addRow.set("log_dts_logtype", map.get("dts_logtype"));
                addRow.set("log_dts_optype", map.get("dts_optype"));
                // Timestamps arrive as UTC strings and are converted to Date for display.
                addRow.set("log_dts_timestap", DateUtil.utcDateToDate(map.get("dts_timestap")));
                addRow.set("log_entity_number", map.get("entity_number"));
                // The status is shown through a resource lookup keyed by its lower-cased text; a
                // null status leaves the column empty.
                if (map.get("dts_status") != null) {
                    addRow.set("log_dts_status",
                            Resources.get("bos-cbs-plugin", map.get("dts_status").toLowerCase(), null, new Object[0]));
                }
                rows.add(addRow);
            } catch (Exception exception) {
                logger.error("parse error!", exception);
            }
        }
    }

    /**
     * 构造一个新的实体数据，比如在表单上执行addNew
     *
     * @param e：BizDataEventArgs， 业务模型数据事件参数
     */
    public void createNewData(BizDataEventArgs e) {
        // 这里的目的是给entry代码加一个标记
        this.getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", true);
        // The address-status grid is filled during data creation, so the first tab shows config
        // rows as soon as the form opens, without a click.
        Control control = this.getView().getControl("entryentity_addr_status");
        // A fresh entity of the grid model's type replaces the default one, and setDataEntity
        // below makes it the form's data.
        DynamicObject dataEntity = new DynamicObject(control.getModel().getDataEntityType());
        // 填充地址状态分录数据
        setAddrStatus(dataEntity);
        e.setDataEntity(dataEntity);
    }

    /**
     * Starts a repair for the first selected config in the check grid. It refuses when sync is
     * off, when nothing is selected, when any repair is already in status 4 or 5, and when the
     * selected config has no check record (-1), is being checked (0 or 1) or is being repaired;
     * statuses 2, 3, 6 and 7 let it proceed. The record then goes to 4, to 5 under the repair
     * lock, then to 6, or straight to 7 when the lock is busy.
     */
    private void repairConfig() {
        if (!DtsAccountPower.isAccountDtsEnable()) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据同步未启用,修复失败。", "DtsUnableRepair", PROJECT_NAME));
            return;
        }
        EntryGrid entryGrid = this.getView().getControl("entryentity_check_list");
        // Only the first selected row is used; selection indexes count over the whole grid while
        // the collection holds the loaded page, so the start index is subtracted.
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length <= 0) {
            String dtsNoSelectTip = BosRes.get(PROJECT_NAME, "DtsNoSelectTip", "请选择一条记录。");
            this.getView().showTipNotification(dtsNoSelectTip);
            return;
        }
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity_check_list");
        int startIndex = collection.getStartRowIndex();
        try {
            // Example: a selected index of 105 with a start index of 100 reads element 5 of the
            // loaded collection.
            DynamicObject dataEntity = collection.get(selectRows[0] - startIndex);
            long dtsConfigId = dataEntity.getLong("check_dts_id");

            // A test across all configs: while any record sits in 4 or 5, no new repair may start,
            // whichever config that record belongs to.
            boolean exist = DB.query(DBRoute.base, "select 1 from t_dts_check_record where fstatus=4 or fstatus=5", rs -> {
                if (rs.next()) {
                    return true;
                }
                return false;
            });
            if (exist) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("已有正在修复中的任务,请稍后。", "DtsConfigRepair_1", PROJECT_NAME));
                return;
            }
            // Reads the selected config's record status; -1 means there is no record, so the
            // config has never been checked and has nothing to repair against.
            int status = DB.query(DBRoute.basedata, "select fstatus from t_dts_check_record where fdts_config_id=?",
                    new Object[] { dtsConfigId }, rs -> {
                        if (rs.next()) {
                            return rs.getInt("fstatus");
                        }
                        return -1;
                    });
            if (status == -1) {
                this.getView().showTipNotification(ResManager.loadKDString("需先进行数据一致性校验方可修复。",
                        "DtsConfigRepair_2", PROJECT_NAME));
                return;
            } else if (status == 0 || status == 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("数据正在一致性校验中,请稍后修复。", "DtsConfigRepair_3", PROJECT_NAME));
                return;
            } else if (status == 4 || status == 5) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("数据正在修复中,请稍后。", "DtsConfigRepair_4", PROJECT_NAME));
                return;
            }
            // The rule config and record id are resolved before the background task starts, so the
            // task works only on these captured values and not on the form.
            DtsCheckInfo checkInfo = getRuleConfigByCheck(dataEntity);
            long checkId = checkRecordId(dtsConfigId);
            // Immediate feedback in the grid; the stored status is written only by the background
            // task.
            entryGrid.getModel().setValue("check_result",
                    ResManager.loadKDString("数据修复开始", "DtsStatus_1", PROJECT_NAME), selectRows[0] - startIndex);
            // 异步后台修复
            ThreadPools.executeOnce("Dts-ConfigRepair", () -> {
                DB.execute(DBRoute.basedata, "update t_dts_check_record set fcheck_result=?,fstatus=? where fid=?",
                        new Object[] { ResManager.loadKDString("数据修复开始", "DtsStatus_1", PROJECT_NAME),
                                4, checkId });
                DLock dLock = DLock.create("/dlock/dts/monitor/config/repair");
                // The scheduled repair job holds the same lock while it runs; if it or another
                // repair holds the lock, this record ends at 7 with a failure text instead of
                // waiting.
                if (dLock.tryLock()) {
                    try {
                        DB.execute(DBRoute.basedata, "update t_dts_check_record set fcheck_result=?,fstatus=? where fid=?",
                                new Object[] { ResManager.loadKDString("数据修复中", "DtsStatus_2", PROJECT_NAME),
                                        5, checkId });
                        Map<String, Object> ret = Checker.checkAndRepair(checkInfo.getDestinationRuleConfig());
                        DB.execute(DBRoute.basedata, "update t_dts_check_record set fcheck_result=?,fstatus=? where fid=?",
                                new Object[] {
                                        Objects.equals("1", ret.get("status")) ? ResManager.loadKDString("修复成功",
                                                "DtsRepairSuccess", PROJECT_NAME) : ret.get("msg"),
                                        6, checkId });
                    } finally {
                        dLock.unlock();
                    }
                } else {
                    DB.execute(DBRoute.basedata, "update t_dts_check_record set fcheck_result=?,fstatus=? where fid=?",
                            new Object[] { ResManager.loadKDString("数据修复失败", "DtsStatus_3", PROJECT_NAME),
                                    7, checkId });
                }
            });
        } catch (Exception e) {
            // Only the synchronous part is covered here; exceptions inside the background task
            // happen on another thread and never reach this catch.
            logger.error("dts reparir error" + e.getMessage(), e);
            throw new KDException(BosErrorCode.bOS, e);
        }

    }

    /**
     * 一致性校验
     */
    private void configCheck() {
        if (!DtsAccountPower.isAccountDtsEnable()) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据同步未启用,校验失败。", "DtsUnableCheck", PROJECT_NAME));
            return;
        }
        EntryGrid entryGrid = this.getView().getControl("entryentity_check_list");
        int[] selectRows = entryGrid.getSelectRows();
        // Only the first selected row is checked.
        if (selectRows == null || selectRows.length < 1) {
            String dtsNoSelectTip = BosRes.get(PROJECT_NAME, "DtsNoSelectTip", "请选择一条记录。");
            this.getView().showTipNotification(dtsNoSelectTip);
            return;
        }
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity_check_list");
        int startIndex = collection.getStartRowIndex();
        try {
            DynamicObject dataEntity = collection.get(selectRows[0] - startIndex);
            long dtsConfigId = dataEntity.getLong("check_dts_id");
            // -1 means the config has never been checked and needs a new record.
            int status = DB.query(DBRoute.basedata, "select fstatus from t_dts_check_record where fdts_config_id=?",
                    new Object[] { dtsConfigId }, rs -> {
                        if (rs.next()) {
                            return rs.getInt("fstatus");
                        }
                        return -1;
                    });

            // Any record in 0 or 1, for any config, blocks new checks, so only one check is queued
            // at a time.
            boolean exist = DB.query(DBRoute.base,
                    "select 1 from t_dts_check_record where fstatus=0 or fstatus=1",
                    rs -> {
                        if (rs.next()) {
                            return true;
                        }
                        return false;
                    });
            // A config under repair (4 or 5) cannot be checked; statuses 2, 3, 6 and 7 fall
            // through and the check starts again.
            if (status == 1 || status == 0 || exist) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("已有正在校验中的任务,请稍后。", "DtsConfigCheck_1", PROJECT_NAME));
                return;
            } else if (status == 4 || status == 5) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("该同步配置正在修复中,请稍后校验。", "DtsConfigCheck_2", PROJECT_NAME));
                return;
            }
            long checkId;
            // First check of this config: a record is created with a new id, status 0 and the
            // database's current time.
            if (status == -1) {
                checkId = ID.genLongId();
                // 新增一条状态
                DB.execute(DBRoute.basedata,
                        "insert into t_dts_check_record(fid,fdts_config_id,fcheck_result,fstatus,fcheck_time) values(?,?,?,?,now())",
                        new Object[] { checkId, dtsConfigId, ResManager.loadKDString("校验开始", "DtsStatus_4", PROJECT_NAME),
                                0 });
            } else {
                // Later checks reuse the config's single record, resetting it to 0 and refreshing
                // the time, so each config keeps one record.
                checkId = checkRecordId(dtsConfigId);
                DB.execute(DBRoute.basedata,
                        "update t_dts_check_record set fcheck_result=?,fstatus=?,fcheck_time=now() where fid=?",
                        new Object[] { ResManager.loadKDString("校验开始", "DtsStatus_4", PROJECT_NAME),
                                0, checkId });
            }
            DtsCheckInfo ruleConfigByCheck = getRuleConfigByCheck(dataEntity);
            entryGrid.getModel().setValue("check_result",
                    ResManager.loadKDString("数据一致性校验中", "DtsStatus_5", PROJECT_NAME), selectRows[0] - startIndex);
            // The background check moves the record to 1, then runs under the check lock and
            // writes 2 with the message cut to 200 characters; if the scheduled job or another
            // check holds the lock, it writes 3 and the user has to retry.
            ThreadPools.executeOnce("Dts-ConfigCheck", () -> {
                DB.execute(DBRoute.basedata, "update t_dts_check_record set fcheck_result=?,fstatus=? where fid=?",
                        new Object[] { ResManager.loadKDString("数据一致性校验中", "DtsStatus_5", PROJECT_NAME),
                                1, checkId });
                DLock dLock = DLock.create("/dlock/dts/monitor/config/check");
                if (dLock.tryLock()) {
                    try {
                        Map<String, String> check = Checker.check(ruleConfigByCheck.getDestinationRuleConfig());
                        String msg = check.get("msg");
                        DB.execute(DBRoute.basedata,
                                "update t_dts_check_record set fcheck_result=?,fstatus=? where fid=?",
                                new Object[] { msg.length() > 200 ? msg.substring(0, 200) : msg,
                                        2, checkId });
                    } finally {
                        dLock.unlock();
                    }
                } else {
                    DB.execute(DBRoute.basedata,
                            "update t_dts_check_record set fcheck_result=?,fstatus=? where fid=?",
                            new Object[] { ResManager.loadKDString("校验失败,请重试", "DtsStatus_6", PROJECT_NAME),
                                    3, checkId });
                }
            });

        } catch (Exception e) {
            logger.error("dts check error" + e.getMessage(), e);
            throw new KDException(BosErrorCode.bOS, e);
        }
    }

    /**
     * 获取DestinationRuleConfig信息用于执行check
     */
    private DtsCheckInfo getRuleConfigByCheck(DynamicObject dataEntity) {
        // Rebuilds the rule from the grid row's own columns, so the region is the comma-trimmed
        // form shown in the grid; the result carries no check record id.
        String entitynumber = dataEntity.getString("check_entity_number");
        String businesstype = dataEntity.getString("check_business_type");
        String regions = dataEntity.getString("check_region");
        String destinationtype = dataEntity.getString("check_destination_type");

        DestinationRuleConfig destinationConfig =
                DestinationRuleConfigHelper.getDestinationConfig(businesstype, regions, destinationtype, entitynumber);
        DtsCheckInfo checkInfo = new DtsCheckInfo(destinationConfig);
        return checkInfo;
    }

    /**
     * Turns the grid's filter items into the list form that the grid filter call takes: one map
     * per item holding FieldName, Value and Compare, each as a one-element list. The linked
     * collections keep items and keys in their original order, and no filter items gives an empty
     * list.
     */
    private List<Map<String, List<Object>>> buildQFilterParams(EntryQueryParam entryQueryParam) {
        List<Map<String, List<Object>>> list = new LinkedList<>();
        List<EntryFilterItemInfo> filterItems = entryQueryParam.getFilterItems();
        for (EntryFilterItemInfo itemInfo : filterItems) {
            Map<String, List<Object>> map = new LinkedHashMap(3);
            map.put("FieldName", Stream.of(itemInfo.getPropName()).collect(Collectors.toList()));
            map.put("Value", Stream.of(itemInfo.getValue()).collect(Collectors.toList()));
            map.put("Compare", Stream.of(itemInfo.getCompareType()).collect(Collectors.toList()));
            list.add(map);
        }
        return list;
    }

    /**
     * 数据一致性校验列表中查询功能
     */
    private void createCheckInfoList() {
        IDataModel model = this.getView().getModel();
        // 获取DefaultFilterRow或者filter条件
        EntryQueryParam entryQueryParam = model.getEntryQueryParam("entryentity_check_list");
        EntryGrid entryGrid = getView().getControl("entryentity_check_list");
        DynamicObject dynamicObject = entryGrid.getModel().getDataEntity(true);
        // The query parameters are read before the rows are rebuilt, and after the reload they are
        // handed back to the grid through the default-filter-row and filter calls.
        setCheckInfo(dynamicObject);
        List<Map<String, List<Object>>> maps = buildQFilterParams(entryQueryParam);
        entryGrid.getGridDataByDefaultFilterRow(entryQueryParam.getDefaultFilterRows());
        entryGrid.getGridDataByFilter(maps);
        entryGrid.getView().updateView("entryentity_check_list");
    }

    /**
     * Same reload sequence as createCheckInfoList, applied to the address-status grid.
     */
    private void createConfigStatusList() {
        IDataModel model = this.getView().getModel();
        EntryQueryParam entryQueryParam = model.getEntryQueryParam("entryentity_addr_status");
        EntryGrid entryGrid = getView().getControl("entryentity_addr_status");
        DynamicObject dynamicObject = entryGrid.getModel().getDataEntity(true);
        setAddrStatus(dynamicObject);
        List<Map<String, List<Object>>> maps = buildQFilterParams(entryQueryParam);
        entryGrid.getGridDataByDefaultFilterRow(entryQueryParam.getDefaultFilterRows());
        entryGrid.getGridDataByFilter(maps);
        entryGrid.getView().updateView("entryentity_addr_status");
    }

    private void createMqInfo() {
        Control control = this.getView().getControl("entryentity_mq_list");
        DynamicObject dynamicObject = control.getModel().getDataEntity(true);
        setMQInfo(dynamicObject);
        control.getView().setReturnData(dynamicObject);
        control.getView().updateView();
    }

    private void createSyncStatusList() {
        IDataModel model = this.getView().getModel();
        model.getEntryQueryParam("entryentity_status_list");
        Control control = this.getView().getControl("entryentity_status_list");
        DynamicObject dynamicObject = control.getModel().getDataEntity(true);
        // Reloads the per-config status rows and refreshes only this grid.
        setStatusList(dynamicObject);
        control.getView().updateView("entryentity_status_list");
    }

    /**
     * Reads the entity and business-type combos and the two date fields behind the range control,
     * loads up to MAX_SIZE exception rows into one grid, then refreshes the combo options.
     */
    private void createExceptionList(int page, int size) {
        Control control = this.getView().getControl("entryentity_exc_list");
        IDataModel model = this.getModel();
        String entityNumber = (String) model.getValue("combofield_exc");
        String businessType = (String) model.getValue("combofield_exc_type");
        DateRangeEdit headFieldEdit = (DateRangeEdit) this.getView().getControl("exc_data_range");
        Date beginDate = (Date) this.getModel().getValue(headFieldEdit.getStartDateFieldKey());
        Date endDate = (Date) this.getModel().getValue(headFieldEdit.getEndDateFieldKey());
        DynamicObject dynamicObject = control.getModel().getDataEntity(true);
        setStatusException(dynamicObject, entityNumber, businessType, beginDate, endDate, page, size);
        // The combo options are rebuilt on every search, so entities added to the sync snapshot
        // show up without reopening the form.
        setComboValue();
        control.getView().setReturnData(dynamicObject);
        control.getView().updateView();
    }

    /**
     * Entity numbers come from the snapshot config set and business types from the factory's keys;
     * each key serves as both caption and value. With no business types, the type combo keeps its
     * old items.
     */
    private void setComboValue() {
        // 配置 ComboBox
        ComboEdit numnerCombo = this.getView().getControl("combofield_exc");
        Set<String> entityNumberSet = DtsSnapConfigDao.instance.getEntityNumberSet();
        ArrayList<ComboItem> itemList = new ArrayList<ComboItem>(8);
        entityNumberSet.forEach(v -> {
            ComboItem item = new ComboItem(new LocaleString(v), v);
            itemList.add(item);
        });
        numnerCombo.setComboItems(itemList);

        ComboEdit typeCombo = this.getView().getControl("combofield_exc_type");
        Map<String, String> mp = DtsBusinessTypeFactory.getAll();
        if (CollectionUtils.isEmpty(mp)) {
            return;
        }
        ArrayList<ComboItem> list = new ArrayList<ComboItem>(5);
        mp.forEach((k, v) -> {
            list.add(new ComboItem(new LocaleString(k), k));
        });
        typeCombo.setComboItems(list);
    }

    /**
     * Same option lists as setComboValue for the log tab combos; the log tab fills these when
     * selected and queries only when its search button is clicked.
     */
    private void setLogComboValue() {
        // 配置 ComboBox
        Set<String> entityNumberSet = DtsSnapConfigDao.instance.getEntityNumberSet();
        ArrayList<ComboItem> itemList = new ArrayList<ComboItem>(8);
        entityNumberSet.forEach(v -> {
            ComboItem item = new ComboItem(new LocaleString(v), v);
            itemList.add(item);
        });
        ComboEdit logCombo = this.getView().getControl("combofield_log");
        logCombo.setComboItems(itemList);

        ComboEdit typeCombo = this.getView().getControl("combofield_log_type");
        Map<String, String> mp = DtsBusinessTypeFactory.getAll();
        if (CollectionUtils.isEmpty(mp)) {
            return;
        }
        ArrayList<ComboItem> list = new ArrayList<ComboItem>(5);
        mp.forEach((k, v) -> {
            list.add(new ComboItem(new LocaleString(k), k));
        });
        typeCombo.setComboItems(list);
    }

    /**
     * Each tab loads its data when selected, so leaving a tab and coming back reloads it.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if ("tab_addr_status".equals(tabKey)) {
            createConfigStatusList();
        } else if ("tab_status_list".equals(tabKey)) {
            createSyncStatusList();
        } else if ("tab_mq_list".equals(tabKey)) {
            createMqInfo();
        } else if ("tab_exception".equals(tabKey)) {
            createExceptionList(1, QUERY_SIZE);
        } else if ("tab_check_repair".equals(tabKey)) {
            createCheckInfoList();
        } else if ("tab_log".equals(tabKey)) {
            setLogComboValue();
        }
    }

    /**
     * Lists enabled configs whose destination is fulltext, ordered by config id, one row per
     * config. The left join keeps configs that were never checked; their result and time stay
     * empty and their record id reads as 0.
     */
    private void setCheckInfo(DynamicObject dataEntity) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity_check_list");
        if (!rows.isEmpty()) {
            rows.clear();
        }
        DB.query(DBRoute.basedata,
                "SELECT dd.fid,dd.fentitynumber,dd.fbusinesstype,dd.fdestinationtype,dd.fregion,dcr.fcheck_time,dcr.fcheck_result,dcr.fid as fcheck_record_id FROM T_DTS_DATASYNCCONFIG as dd left join t_dts_check_record as dcr  on dd.fid=dcr.fdts_config_id WHERE dd.fenable='1' and dd.fdestinationtype in ('fulltext') order by dd.fid",
                resultSet -> {
                    // seq numbers the rows from 1 in query order.
                    int i = 1;
                    while (resultSet.next()) {
                        DynamicObject addRow = new DynamicObject(rows.getDynamicObjectType());
                        addRow.set("check_entity_number", resultSet.getString("fentitynumber"));
                        addRow.set("check_destination_type", resultSet.getString("fdestinationtype"));
                        addRow.set("check_destination_name",
                                DtsDestTypeEnum.from(resultSet.getString("fdestinationtype")).getValue());
                        addRow.set("check_business_type", resultSet.getString("fbusinesstype"));
                        addRow.set("check_business_name", resultSet.getString("fbusinesstype"));
                        // Only the outer commas are trimmed from the region list: ",a,b," is shown
                        // and later passed as "a,b".
                        addRow.set("check_region", resultSet.getString("fregion").replaceAll("^,+|,+$", ""));
                        addRow.set("check_entity_name",
                                DtsUtils.getDisplayNameLocaleValue(addRow.getString("check_entity_number")));
                        addRow.set("check_result", resultSet.getString("fcheck_result"));
                        // A null check time leaves the cell unset rather than writing null.
                        if (resultSet.getTimestamp("fcheck_time") != null) {
                            addRow.set("check_time", resultSet.getTimestamp("fcheck_time"));
                        }
                        // check_dts_id carries the config id that configCheck and repairConfig use
                        // to find the config's record.
                        addRow.set("check_dts_id", resultSet.getLong("fid"));
                        addRow.set("check_record_id", resultSet.getLong("fcheck_record_id"));
                        addRow.set("seq", i);
                        i++;
                        rows.add(addRow);
                    }
                    return rows;
                });
    }

    /**
     * Lists every sync config, enabled or not, and probes each destination while building its row,
     * so loading the tab costs one availability check per config.
     */
    private void setAddrStatus(DynamicObject dataEntity) {
        // 将实体的项对象集合作为整个控件的数据模型动态数据，要和插件代码对应上
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity_addr_status");
        if (!rows.isEmpty()) {
            rows.clear();
        }
        // 使用查询方法创建所有的行对象
        DB.query(DBRoute.basedata,
                "SELECT fentitynumber,fbusinesstype,fdestinationtype,fregion,fenable,fmappingrule FROM T_DTS_DATASYNCCONFIG",
                resultSet -> {
                    int i = 1;
                    while (resultSet.next()) {
                        DynamicObject addRow = new DynamicObject(rows.getDynamicObjectType());
                        addRow.set("entitynumber", resultSet.getString("fentitynumber"));
                        addRow.set("mappingrule", resultSet.getString("fmappingrule"));
                        addRow.set("destinationtype", resultSet.getString("fdestinationtype"));
                        addRow.set("destinationtype_name",
                                DtsDestTypeEnum.from(resultSet.getString("fdestinationtype")).getValue());
                        addRow.set("businesstype", resultSet.getString("fbusinesstype"));
                        addRow.set("businesstype_name", resultSet.getString("fbusinesstype"));
                        addRow.set("regions", resultSet.getString("fregion").replaceAll("^,+|,+$", ""));
                        // fenable is shown as a localized yes or no.
                        addRow.set("enable", resultSet.getBoolean("fenable") ? ResManager.loadKDString("是",
                                "DtsAddressEnable", PROJECT_NAME) : ResManager.loadKDString("否", "DtsAddressDisable", PROJECT_NAME));
                        addRow.set("entityname",
                                DtsUtils.getDisplayNameLocaleValue(addRow.getString("entitynumber")));
                        // 测试数据源
                        String region = addRow.getString("regions");
                        String desttype = resultSet.getString("fdestinationtype");
                        // A failed probe marks the row abnormal and shows the checker's last check
                        // info as the reason; a healthy row leaves the description empty.
                        if (DestinationCheckerFactory.getChecker(desttype, region).isAvailable()) {
                            addRow.set("regionstatus", ResManager.loadKDString("正常", "DtsRegionStatusNormal", PROJECT_NAME));
                        } else {
                            addRow.set("regionstatus",
                                    ResManager.loadKDString("异常", "DtsRegionStatusAbnormal", PROJECT_NAME));
                            addRow
                                    .set("regionstatusdesc", DestinationCheckerFactory
                                            .getChecker(desttype, region).getLastCheckInfo());
                        }
                        addRow.set("seq", i);
                        i++;
                        rows.add(addRow);
                    }
                    return rows;
                });
    }

    /**
     * Builds one numbered row per config status entry returned by DtsStatusQuery.
     */
    private void setStatusList(DynamicObject dataEntity) {
        List<Map<String, Object>> configStatusList = DtsStatusQuery.get().getConfigStatusList();
        // An empty result returns before the clear below, so the grid keeps its previous rows.
        if (CollectionUtils.isEmpty(configStatusList)) {
            return;
        }
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity_status_list");
        if (!rows.isEmpty()) {
            rows.clear();
        }
        int i = 1;
        for (Map<String, Object> mp : configStatusList) {
            try {
                DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
                newRow.set("entity_number", mp.get("entity_number"));
                newRow.set("entity_name",
                        DtsUtils.getDisplayNameLocaleValue(String.valueOf(mp.get("entity_number"))));
                newRow.set("destination_type", mp.get("destination_type"));
                newRow.set("destination_type_name",
                        DtsDestTypeEnum.from(String.valueOf(mp.get("destination_type"))).getValue());
                newRow.set("region", mp.get("region"));
                newRow.set("dts_timestap", DateUtil.utcDateToDate(String.valueOf(mp.get("dts_timestap"))));
                newRow.set("business_type", mp.get("businesstype"));
                newRow.set("business_type_name", String.valueOf(mp.get("businesstype")));
                String dtsStatus = mp.get("dts_status") + "";
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(dtsStatus)) {
                    // The status text first goes through a resource lookup keyed by the raw
                    // status, and that result becomes the default text of a second lookup under
                    // the same key.
                    newRow.set("dts_status_description",
                            ResManager.loadKDString(Resources.get("bos-cbs-plugin", String.valueOf(mp.get("dts_status")),
                                    null, new Object[0]), String.valueOf(mp.get("dts_status")), PROJECT_NAME));
                }
                // A fixed "view details" link; clicking it opens the TPS detail form through
                // hyperLinkClick.
                newRow.set("dts_tps",
                        ResManager.loadKDString("查看详情", "DtsLookDetail", PROJECT_NAME));
                newRow.set("seq", i);
                i++;
                rows.add(newRow);
            } catch (Exception e) {
                // Rows that fail, for example on an unparseable timestamp, are logged and skipped;
                // seq only advances for rows that were added.
                logger.error("Unparseable date: ", e);
            }
        }
    }

    /**
     * Loads exception rows page by page into one grid, capped at MAX_SIZE rows.
     */
    private void setStatusException(DynamicObject dataEntity, String entityNumber, String businessType,
                                    Date beginDate, Date endDate, int page, int size) {
        // 将实体的项对象集合作为整个控件的数据模型动态数据，要和插件代码对应上
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity_exc_list");
        if (!rows.isEmpty()) {
            rows.clear();
        }
        // The first call passes page - 1, which is 0 for the first page, and the loop below passes
        // i * size, so this argument is used here as a row offset.
        PageInfo<Map<String, String>> pageInfo = DtsStatusQuery.get().queryStatusExceptionList(
                RequestContext.get().getAccountId(), entityNumber, businessType, beginDate, endDate, page - 1, size);
        // An empty first page leaves the grid cleared and skips the rest.
        if (CollectionUtils.isEmpty(pageInfo.getList())) {
            return;
        }
        setRows(rows, pageInfo.getList());

        long total = pageInfo.getTotal();
        // Example with size 100: a total of 250 gives count 2 and fetches offsets 100 and 200, 250
        // rows in all; a total of 3500 gives count 29 and offsets 100 to 2900, 3000 rows, with the
        // total clamped to 3000. When the total is an exact multiple of size, the last fetch
        // starts at the total itself.
        int count = 0;
        // 最多查询出MAX_SIZE条数据，超过时只显示MAX_SIZE条
        if (total >= MAX_SIZE) {
            count = MAX_SIZE / QUERY_SIZE - 1;
            total = MAX_SIZE;
        } else {
            count = (int) (total / size);
        }
        for (int i = 1; i <= count; i++) {
            // 按照Size递增
            pageInfo = DtsStatusQuery.get().queryStatusExceptionList(RequestContext.get().getAccountId(), entityNumber,
                    businessType, beginDate, endDate, i * size, size);
            setRows(rows, pageInfo.getList());
        }
        // Sets the grid's row count to the total, possibly clamped.
        rows.setRowCount((int) total);
    }

    /**
     * The check record of a config, read by the config: a record inserted after the grid was loaded
     * shows id 0 there.
     */
    private long checkRecordId(long dtsConfigId) {
        // Returns the id from the first matching row, or 0 when the config has no record;
        // configCheck and repairConfig call it only after their status query has found a record.
        return DB.query(DBRoute.basedata, "select fid from t_dts_check_record where fdts_config_id=?",
                new Object[] { dtsConfigId }, rs -> rs.next() ? rs.getLong("fid") : 0L);
    }

    /**
     * Appends converted rows; a row that throws, including when the destination type maps to no
     * enum value and getValue is called on null, is logged and skipped.
     */
    private void setRows(DynamicObjectCollection rows, List<Map<String, String>> list) {
        for (Map<String, String> mp : list) {
            try {
                DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
                newRow.set("exc_entity_number", mp.get("entity_number"));
                newRow.set("exc_entity_name",
                        DtsUtils.getDisplayNameLocaleValue(mp.get("entity_number")));
                newRow.set("exc_destination_type", DtsDestTypeEnum.from(mp.get("destination_type")).getValue());
                newRow.set("exc_region", mp.get("region"));
                newRow.set("exc_dts_timestap", DateUtil.utcDateToDate(mp.get("dts_timestap")));
                newRow.set("exc_businesstype", mp.get("businesstype"));
                newRow.set("dts_exception", mp.get("dts_exception"));
                rows.add(newRow);
            } catch (Exception e) {
                logger.error("Unparseable date: ", e);
            }
        }
    }

    /**
     * Collects the clicked status row's entity, destination, region and business type and passes
     * them as custom params to a modal form: dts_status_detail for the entity link, dts_tps_detail
     * for the details link.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        String entityNumber = (String) this.getModel().getValue("entity_number", evt.getRowIndex());
        String destinationType = (String) this.getModel().getValue("destination_type", evt.getRowIndex());
        String region = (String) this.getModel().getValue("region", evt.getRowIndex());
        String businessType = (String) this.getModel().getValue("business_type", evt.getRowIndex());
        Map<String, Object> mp = new HashMap<>(6);
        mp.put("entity_number", entityNumber);
        mp.put("destination_type", destinationType);
        mp.put("region", region);
        mp.put("business_type", businessType);
        FormShowParameter showParameter = new FormShowParameter();
        if ("entity_number".equals(fieldName)) {
            showParameter.setCustomParams(mp);
            showParameter.setFormId("dts_status_detail");
        } else if ("dts_tps".equals(fieldName)) {
            showParameter.setFormId("dts_tps_detail");
            showParameter.setCustomParams(mp);
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Fills one row per DTS queue with RabbitMQ counters. Another configured MQ type, or a
     * rocketmq type in the mq.server properties, only shows a tip, while a null MQ type passes the
     * first test.
     */
    private void setMQInfo(DynamicObject dataEntity) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity_mq_list");
        if (!rows.isEmpty()) {
            rows.clear();
        }
        String mqType = QueueManager.getMQType("base");
        if (mqType != null && !mqType.equals("rabbitmq")) {
            this.getView().showTipNotification(mqType + " " + ResManager.loadKDString("暂不支持。", "DtsMqUnSupprot", PROJECT_NAME));
            return;
        }
        // mq.server holds properties text, read with Properties.load; StringReader rejects null,
        // so an unset property raises a NullPointerException that the IOException catch does not
        // handle.
        String property = System.getProperty("mq.server");
        Properties prop = new Properties();
        try {
            StringReader reader = new StringReader(property);
            Throwable primaryException = null;

            // The nested try closes the reader and attaches a close failure to the load failure as
            // suppressed, the same handling that try-with-resources gives.
            try {
                prop.load(reader);
            } catch (Throwable loadException) {
                primaryException = loadException;
                throw loadException;
            } finally {
                if (reader != null) {
                    if (primaryException != null) {
                        try {
                            reader.close();
                        } catch (Throwable closeException) {
                            primaryException.addSuppressed(closeException);
                        }
                    } else {
                        reader.close();
                    }
                }

            }
        } catch (IOException ioException) {
            // An IOException is logged and the method continues with whatever properties were
            // read, possibly none, so type and vhost may be null.
            logger.error(ioException);
        }
        // 暂时只对rabbitmq做处理
        String type = prop.getProperty("type");
        if ("rocketmq".equals(type)) {
            this.getView().showTipNotification(ResManager.loadKDString("暂不支持RocketMQ。", "DtsUnSupprot", PROJECT_NAME));
            return;
        }
        String vhost = prop.getProperty("vhost");
        // One management API call is made per queue; getRealQueueName maps each DTS queue name to
        // the name used on the broker.
        Set<String> queueSet = DtsMQueueDefManager.getCurrentDtsQueueNames();
        for (String queueName : queueSet) {
            String realQueueName = QueueManager.getRealQueueName("dts", queueName);
            DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
            newRow.set("queuename", realQueueName);
            newRow.set("vhost", vhost);
            setQueuesConsumer(newRow, vhost, realQueueName);
            rows.add(newRow);
        }
    }

    /**
     * A response with an error key or no consumers shows "none"; otherwise consumers are listed as
     * host:port@tag joined by commas, so two consumers give "hostA:5672@ctag1,hostB:5672@ctag2".
     * getIntValue gives 0 for missing counters, so an error response shows zero messages.
     */
    private void setQueuesConsumer(DynamicObject dynamicObject, String vhost, String name) {
        JSONObject result = this.getQueueConsume(vhost, name);
        if (result.containsKey("error") || result.getJSONArray("consumer_details").isEmpty()) {
            dynamicObject.set("consumer", BosRes.get(PROJECT_NAME, "DtsEmpty", "无"));
        } else {
            JSONArray itemsArray = result.getJSONArray("consumer_details");
            List<String> consumerList = new ArrayList<>(1);
            for (Object obj : itemsArray) {
                JSONObject detail = (JSONObject) obj;
                String tag = detail.getString("consumer_tag");
                JSONObject channel = detail.getJSONObject("channel_details");
                String ip = channel.getString("peer_host");
                String port = channel.getString("peer_port");
                consumerList.add(ip + ":" + port + "@" + tag);
            }
            dynamicObject.set("consumer", kd.bos.dataentity.utils.StringUtils.join(consumerList.toArray(), ","));
        }
        dynamicObject.set("total", result.getIntValue("messages"));
        dynamicObject.set("ready", result.getIntValue("messages_ready"));
        dynamicObject.set("unacknowledged", result.getIntValue("messages_unacknowledged"));
    }

    // 获取队列消费信息
    private JSONObject getQueueConsume(String vhost, String queName) {
        // Both segments are encoded, so the default vhost "/" becomes "%2F" and stays a single
        // path segment, as the management API expects.
        String apiUrl = "/api/queues/" + encodePathSegment(vhost) + "/" + encodePathSegment(queName);
        JSONObject mqInfo = this.getMqInfo(apiUrl);

        return mqInfo;
    }

    /**
     * URLEncoder follows form encoding and turns spaces into "+", which in a path would be a
     * literal plus; replacing it with %20 turns "my queue" into "my%20queue". A null segment is
     * encoded as the text "null".
     */
    private static String encodePathSegment(String segment) {
        try {
            return URLEncoder.encode(String.valueOf(segment), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new KDException(BosErrorCode.bOS, e);
        }
    }


    /**
     * Host, user, password and management web port come from ConfigPicker. Failures of the REST
     * call are wrapped as a RabbitMQ configuration error carrying the cause's message, while a
     * non-numeric web port fails earlier with a NumberFormatException.
     */
    private JSONObject getMqInfo(String apiUrl) {
        ConfigPicker configPicker = new ConfigPicker();
        String host = configPicker.getHost();
        String user = configPicker.getUser();
        String pwd = configPicker.getPassword();
        int webPort = Integer.parseInt(configPicker.getWebPort());
        String result;
        try {
            result = RabbitRestTool.getRestfulResult(host, webPort, apiUrl, user, pwd);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.rabbitmqConfiguration, new Object[] { e.getMessage() });
        }
        // The response body is parsed as a single JSON object.
        return JSONObject.parseObject(result);
    }
}
