/*
 * Drives the edit form for one shard task. A toolbar lets the user refresh, retry, pause, continue
 * or terminate the task, a polling progress bar shows the migrated-record count, a wizard shows
 * which of three steps the task is on, and an embedded list shows per-table progress rows for the
 * same task. Each button handler writes the progress and split-task state first and the task row
 * last, and notifies the cluster through ShardingManager only when that task-row update reports a
 * changed row. Termination takes two steps: itemClick shows a confirm box, and the box's callback
 * ID selects one of three cleanup sequences in confirmCallBack. Polling starts in afterBindData,
 * and each onProgress tick redraws the wizard, bar and list, reloads task fields into the model,
 * and stops the bar once the status leaves the running set.
 */
package kd.bos.cbs.plugin.sharding.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.cbs.plugin.sharding.common.util.ShardingStrategyFormUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.db.sharding.tablerw.DBTableRWNotifier;
import kd.bos.db.sharding.tablerw.ZKWatichConfirmNotifier;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.StepsOption;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.WizardStepsListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.entity.ShardArchiEntity;
import kd.bos.xdb.entity.ShardFastIndexConfigEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardArchiStatusEnum;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.enums.ShardFastIndexStatusEnum;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.enums.ShardTaskWarningStatusEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.repository.ShardArchiRepository;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.repository.ShardFastIndexConfigRepository;
import kd.bos.xdb.repository.ShardLogRepository;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.repository.ShardSplitTaskRepository;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.service.ShardTaskService;
import kd.bos.xdb.service.ShardingTerminateServiceHelper;
import kd.bos.xdb.task.progress.MainProgress;

/**
 * description: 分片任务编辑插件
 **/
public class ShardingTaskEditPlugin extends AbstractFormPlugin
        implements Const, ProgresssListener, SetFilterListener, CreateListDataProviderListener,
        WizardStepsListener {

    //一百: 用于百分比转换
    private static final BigDecimal HUNDRED = new BigDecimal(100);
    //百分号
    private static final String PERCENT = "%";

    /**
     * Wires this plugin to the task log list (filtering and per-row progress text), to the
     * progress bar's polling ticks, to the tbmain toolbar handled by itemClick, and to the
     * wizard's step clicks handled by update.
     */
    @Override
    public void registerListener(EventObject event) {
        //进度条任务日志列表事件注册
        BillList taskList = this.getControl("task_billlistap");
        // Without this listener, paging the list would lose the task filter that beforeBindData
        // sets.
        taskList.addSetFilterListener(this);
        // Needed so that createListDataProvider can fill the shard_progress column with formatted
        // percentages.
        taskList.addCreateListDataProviderListener(this);
        //进度条事件注册
        ProgressBar progressbar = this.getControl("progressbarap");
        // Each tick of the bar calls onProgress, which is where the form re-reads task state from
        // the database.
        progressbar.addProgressListener(this);
        //工具栏按钮事件注册
        this.addItemClickListeners("tbmain");
        //步骤条控件
        Wizard wizard = this.getControl("wizardap");
        // Step clicks go to update, which opens the cluster detail form when a step shows a
        // timeout.
        wizard.addWizardStepsListener(this);
    }

    /**
     * Dispatches toolbar clicks by item key. Retry and pause first take the sharding lock through
     * ShardingStrategyFormUtils.shardingLock and read a null result as a broken lock, which stops
     * the action. Pause and continue change state straight away. Terminate only asks for
     * confirmation, and its work runs later in confirmCallBack. Each state change checks the
     * task-row update count, and a count of zero means another actor already changed the task, so
     * the user is told to refresh.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Compared against bar_close, bar_refresh, bar_retry, bar_pause, bar_continue and
        // bar_terminate. Any other key reaches the final else branch and matches none of its inner
        // cases, so nothing happens.
        String itemKey = evt.getItemKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        //页面关闭
        if ("bar_close".equals(itemKey)) {
            //防止重复弹窗
            model.setDataChanged(false);
            //关闭页面
            view.invokeOperation("close");
        } else if ("bar_refresh".equals(itemKey)) {
            // Refresh only forwards its key to ShardTaskService.submitChangeTask and does nothing
            // else in this plugin.
            ShardTaskService.get().submitChangeTask(itemKey);
        } else if ("bar_retry".equals(itemKey)) {
            // The change is submitted before the status check, so it is sent even when the task is
            // in neither state that the retry logic acts on.
            ShardTaskService.get().submitChangeTask(itemKey);
            //重试按钮逻辑
            //判断任务是否处于执行中或暂停状态
            String taskStatus = (String) model.getValue("taskstatus");
            // Retry acts only on an EXECUTING or PAUSE task. For any other status the click only
            // submits the key above.
            if (taskStatus.equals(ShardTaskStatusEnum.EXECUTING.getKey())
                    || taskStatus.equals(ShardTaskStatusEnum.PAUSE.getKey())) {
                String entityNumber = (String) model.getValue("entitynumber");
                // The first argument is passed as null, and the entity number read from the model
                // selects the lock.
                Boolean lockValid = ShardingStrategyFormUtils.shardingLock(null, entityNumber);
                // 锁有效返回true，锁无效返回false，返回null表示ZK曾中断、锁未正确释放
                if (lockValid == null) {
                    view.showErrorNotification(ResManager.loadKDString("ZK曾中断，未正确释放锁，请等待释放或请进monitor解锁。",
                            "ShardingTaskEditPlugin_9", "bos-cbs-plugin"));
                    // Returns without calling releaseShardingConfigLock.
                    return;
                }
                // A false result means the task still holds the lock and is really running, so
                // resetting it to unexecuted would race with the live run.
                if (!lockValid) {
                    view.showTipNotification(
                            ResManager.loadKDString("任务正常执行中，操作无效。",
                                    "ShardingTaskEditPlugin_4", "bos-cbs-plugin"));
                    return;
                }

                // The primary key must be a Long here, because it is unboxed straight into a long.
                DynamicObject dataEntity = model.getDataEntity();
                long pkValue = ((Long) dataEntity.getPkValue()).longValue();
                //更新进度条，分表状态状态
                ShardProgressRepository.get().setProgressUnexecuted(pkValue);
                // The progress and split-task rows are reset before the task row, so by the time
                // the task reads as unexecuted its child rows are already reset.
                ShardSplitTaskRepository.get().setSplitTaskUnexecuted(pkValue);
                //将任务置为未执行
                int ret = ShardTaskRepository.get().setTaskUnexecuted(pkValue);

                // A count of zero means the task row was not switched to unexecuted. In that case
                // no restart notice is sent and no message is shown, but the lock is still
                // released and the view refreshed below.
                if (ret > 0) {
                    IDataEntityType dt = ORM.create().getDataEntityType((String) model.getValue("entitynumber"));
                    // The pause flag sent is false whatever the state before the retry, so an
                    // executing task and a paused task both resume.
                    //推送KS中继消息，通知任务重启
                    ShardingManager.get().notifyLimitTaskPaused(false, dt.getAlias());
                    // Shown only after the notice has gone out, so the text matches what was done.
                    view.showTipNotification(
                            ResManager.loadKDString("已执行重试操作，正在通知任务重启。",
                                    "ShardingTaskEditPlugin_3", "bos-cbs-plugin"));
                }

                // Releases the lock taken above, whether or not the task row changed.
                ShardingStrategyFormUtils.releaseShardingConfigLock();
                // Reloads the form so the reset status and progress become visible.
                view.invokeOperation("refresh");
            }
        } else {
            // These values are shared by the pause, continue and terminate branches below.
            DynamicObject dataEntity = model.getDataEntity();
            long pkValue = ((Long) dataEntity.getPkValue()).longValue();
            ProgressBar progressbar = this.getControl("progressbarap");
            // Used only to resolve the entity's table alias for the ShardingManager notices.
            ORM orm = ORM.create();

            if ("bar_pause".equals(itemKey)) {
                // Pause submits its key before any lock or state check, like retry.
                ShardTaskService.get().submitChangeTask(itemKey);
                // The lock result is read the opposite way from retry: here a true result is what
                // makes pause refuse.
                Boolean lockValid = ShardingStrategyFormUtils
                        .shardingLock(null, (String) model.getValue("entitynumber"));
                // 锁有效返回true，锁无效返回false，返回null表示ZK曾中断、锁未正确释放
                if (lockValid == null) {
                    view.showErrorNotification(ResManager.loadKDString("ZK曾中断，未正确释放锁，请等待释放或请进monitor解锁。",
                            "ShardingTaskEditPlugin_9", "bos-cbs-plugin"));
                    return;
                }
                //暂停按钮逻辑
                if (lockValid) {
                    // Obtaining the lock on a task the user believes is running means no node
                    // holds it, so there is no live run to pause and the user is sent to retry
                    // instead.
                    view.showErrorNotification(
                            ResManager.loadKDString("节点已被重启，请点击重试按钮建立分片连接。",
                                    "ShardingTaskEditPlugin_6", "bos-cbs-plugin"));
                    // Releases the lock just taken, since pause takes no further action in this
                    // case.
                    ShardingStrategyFormUtils.releaseShardingConfigLock();
                } else {
                    //更新进度条，分表状态状态
                    ShardSplitTaskRepository.get().setSplitTaskPause(pkValue);
                    // Split tasks are paused before the progress rows and the task row last, the
                    // same child-first order used by retry.
                    ShardProgressRepository.get().setProgressPause(pkValue);
                    // Returns the number of task rows updated, and any positive value counts as
                    // success.
                    int success = ShardTaskRepository.get().setTaskPause(pkValue);

                    if (success > 0) {
                        // Updates the model directly so the form shows PAUSE without waiting for
                        // the next poll.
                        model.setValue("taskstatus", ShardTaskStatusEnum.PAUSE.getKey());
                        //推送KS中继消息
                        IDataEntityType dt = orm
                                .getDataEntityType((String) model.getValue("entitynumber"));
                        // Sends true to pause, keyed by the entity's table alias rather than its
                        // entity number.
                        ShardingManager.get().notifyLimitTaskPaused(true, dt.getAlias());
                    } else {
                        // Reached when the task row did not change, so the database state differs
                        // from what the form showed.
                        view.showTipNotification(
                                ResManager.loadKDString("操作无效，任务状态已变更，请刷新页面。",
                                        "ShardingTaskEditPlugin_7", "bos-cbs-plugin"));
                    }
                }
            } else if ("bar_continue".equals(itemKey)) {
                //继续按钮逻辑
                //更新进度条，分表状态状态
                ShardSplitTaskRepository.get().setSplitTaskContinue(pkValue);
                // Same child-first order as pause: split tasks, then progress rows, then the task
                // row.
                ShardProgressRepository.get().setProgressContinue(pkValue);
                // Continue takes no sharding lock and goes straight to the state change.
                int success = ShardTaskRepository.get().setTaskContinue(pkValue);
                if (success > 0) {
                    // Clears any warning and sets the status to UNEXECUTED in the model, which
                    // keeps onProgress treating the task as running.
                    model.setValue("warningstatus", ShardTaskWarningStatusEnum.NORMAL.getKey());
                    model.setValue("taskstatus", ShardTaskStatusEnum.UNEXECUTED.getKey());
                    //推送KS中继消息
                    IDataEntityType dt = orm.getDataEntityType((String) model.getValue("entitynumber"));
                    // Sends false so the paused task may resume.
                    ShardingManager.get().notifyLimitTaskPaused(false, dt.getAlias());
                    // Restarts polling, which onProgress stops once a non-running status such as
                    // PAUSE was seen.
                    progressbar.start();
                } else {
                    view.showTipNotification(
                            ResManager.loadKDString("操作无效，任务状态已变更，请刷新页面。",
                                    "ShardingTaskEditPlugin_7", "bos-cbs-plugin"));
                }
                // Unlike refresh, retry and pause, continue submits its key after the state change
                // rather than before.
                ShardTaskService.get().submitChangeTask(itemKey);
            } else if ("bar_terminate".equals(itemKey)) {
                //终止按钮逻辑
                String taskType = (String) model.getValue("tasktype");

                //确认框内容
                String confirmTip;
                // The callback ID given to this listener must match one of the three strings
                // tested in confirmCallBack, or confirming does nothing.
                ConfirmCallBackListener confirmCallBackListener;
                // The task type picks the warning text and the cleanup sequence. Index migration
                // and shard archive have their own, and every other type uses the general sharding
                // cleanup.
                if (ShardTaskTypeEnum.MOVEINDEX == ShardTaskTypeEnum.from(taskType)) {
                    confirmTip = ResManager.loadKDString("终止操作后，索引迁移过程所有中间表都会被删除，是否确认？",
                                    "ShardingTaskEditPlugin_11", "bos-cbs-plugin");
                    confirmCallBackListener = new ConfirmCallBackListener("terminateMoveIndex");
                } else if (ShardTaskTypeEnum.SHARDARCHIVE == ShardTaskTypeEnum.from(taskType)) {
                    // 分表归档的终止操作，需要核对当前进度状态，不可终止时直接提示
                    ShardTaskEntity taskEntity = ShardTaskRepository.get().loadTask(pkValue);
                    // Progress is rebuilt from the stored task's id, entity number and progress
                    // sign, not from the form model, so the check reflects the latest saved state.
                    MainProgress mainProgress = MainProgress.of(taskEntity.getId(),
                            taskEntity.getEntitynumber(), taskEntity.getProgresssign());
                    // When the archive has passed the point where it can be stopped, the user gets
                    // a message and no confirm box.
                    if (!mainProgress.isTerminable()) {
                        String tip = ResManager
                                .loadKDString("分表归档任务当前进度已无法终止。", "ShardingTaskEditPlugin_18", "bos-cbs-plugin");
                        this.getView().showMessage(tip);
                        return;
                    }

                    confirmTip = ResManager.loadKDString("终止操作后，分表归档过程所有中间表都会被删除，是否确认？",
                            "ShardingTaskEditPlugin_17", "bos-cbs-plugin");
                    confirmCallBackListener = new ConfirmCallBackListener("terminateShardArchi");
                } else {
                    confirmTip = ResManager.loadKDString("终止操作后分片过程所有中间表都会被删除，是否确认？",
                            "ShardingTaskEditPlugin_5", "bos-cbs-plugin");
                    confirmCallBackListener = new ConfirmCallBackListener("terminateSharding");
                }
                // Returns at once, because the dialog is asynchronous. Termination happens only if
                // the user answers Yes, in confirmCallBack.
                view.showConfirm(confirmTip,
                        MessageBoxOptions.YesNo,
                        ConfirmTypes.Default, confirmCallBackListener);
            }
        }
    }

    /**
     * Runs the termination chosen in itemClick. All three branches share one pattern: mark
     * progress, split tasks and the task as terminated, then, only if the task row changed, reload
     * the task and drop its process tables. Each branch then locks table read/write through
     * notifyLimitTableRW, records the returned mark and restores config statuses, asks nodes to
     * reload config, lifts the pause, writes an operation log, waits for cluster confirmation and
     * marks the model TERMINATED.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The base handling runs first, and any answer other than Yes is then ignored.
        super.confirmCallBack(messageBoxClosedEvent);
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // General sharding termination, which also sets the shard config from ENABLING to
            // DISABLE.
            if (messageBoxClosedEvent.getCallBackId().equals("terminateSharding")) {
                //选择确定按钮

                IDataModel model = this.getModel();
                // Read from the model, but every later step uses the entity reloaded from the
                // repository.
                long pkValue = ((Long) model.getDataEntity().getPkValue()).longValue();
                //更新分表中间表 - 进度条，分表状态状态
                ShardProgressRepository.get().setProgressTerminated(pkValue);
                ShardSplitTaskRepository.get().setSplitTaskTerminated(pkValue);
                // Comes after the progress and split-task updates, and its count alone decides
                // whether cleanup runs.
                int success = ShardTaskRepository.get().setTaskTerminated(pkValue);

                // On a count of zero the child rows have already been marked terminated even
                // though the task row was not.
                if (success > 0) {
                    //任务终止成功，删除所有中间表和路由表，更新分片配置
                    ShardTaskEntity taskEntity = ShardTaskRepository.get().loadTask(pkValue);
                    String entityNumber = taskEntity.getEntitynumber();
                    // Uses the same table alias that the RW lock, the pause notice and cluster
                    // confirmation are keyed on.
                    String tableName = ORMConfiguration.innerGetDataEntityType(entityNumber, null).getAlias();
                    //删除中间表、路由表
                    ShardingTerminateServiceHelper.dropShardingProcessTable(taskEntity);
                    //更新分片配置表-分片配置状态
                    ShardConfigRepository.get().setConfigstatus(taskEntity.getConfigid(), ShardConfigStatusEnum.ENABLING,
                            ShardConfigStatusEnum.DISABLE);
                    //推动KS中继消息加锁，停用分片
                    String rwMark = ShardingManager.get().notifyLimitTableRW(tableName, true);
                    //更新分片配置表-读写标识
                    ShardConfigRepository.get().setConfigRWmark(taskEntity.getConfigid(), rwMark,
                            ShardConfigStatusEnum.DISABLE);
                    //KS拉取配置
                    ShardingManager.get().notifyReloadShardingConfig(entityNumber);
                    //推送KS中继消息
                    ShardingManager.get().notifyLimitTaskPaused(false, tableName);
                    //记录操作日志
                    ShardLogRepository.get().insertOperationLog(taskEntity.getId(), entityNumber,
                            ResManager.loadKDString("任务已成功终止，配置状态已更改为未启用。",
                                    "ShardingTaskEditPlugin_0", "bos-cbs-plugin"),
                            "ShardingTerminal");
                    // Runs after the reload notice so that nodes have the new config when asked to
                    // confirm the RW mark. It may block for about three seconds.
                    confirmNotifierCluster(entityNumber, tableName, rwMark);
                    // Set in the model only after cleanup, so the status shown on the form follows
                    // the database.
                    model.setValue("taskstatus", ShardTaskStatusEnum.TERMINATED.getKey());

                    //任务终止成功，提示
                    this.getView().showTipNotification(
                            ResManager.loadKDString("任务终止成功。",
                                    "ShardingTaskEditPlugin_8", "bos-cbs-plugin"));
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("操作无效，任务状态已变更，请刷新页面。",
                                    "ShardingTaskEditPlugin_7", "bos-cbs-plugin"));
                }
            } else if (messageBoxClosedEvent.getCallBackId().equals("terminateMoveIndex")) {

                // Index migration termination resets fast-index config in addition to the steps
                // shared with the other branches.
                IDataModel model = this.getModel();
                // Cast and unboxed as in the other branches, so the key must be a Long.
                long pkValue = ((Long) model.getDataEntity().getPkValue()).longValue();
                //更新索引迁移中间表 - 进度条，索引迁移状态
                ShardProgressRepository.get().setProgressTerminated(pkValue);
                // Same progress, split-task and task order as the sharding branch.
                ShardSplitTaskRepository.get().setSplitTaskTerminated(pkValue);
                // Only a positive count lets cleanup run.
                int success = ShardTaskRepository.get().setTaskTerminated(pkValue);

                // Cleanup below covers index-migration tables and both the shard config and the
                // fast-index config.
                if (success > 0) {
                    //任务终止成功，删除所有中间表和路由表，更新分片配置
                    ShardTaskEntity taskEntity = ShardTaskRepository.get().loadTask(pkValue);
                    // Entity number and config id come from the stored task.
                    String entityNumber = taskEntity.getEntitynumber();
                    // Table alias used for the RW lock and the notices.
                    String tableName = ORMConfiguration.innerGetDataEntityType(entityNumber, null).getAlias();
                    //删除中间表、路由表
                    ShardingTerminateServiceHelper.dropMoveIndexProcessTable(taskEntity);
                    //推动KS中继消息加锁，停用迁移
                    String rwMark = ShardingManager.get().notifyLimitTableRW(tableName, true);
                    //加载索引迁移配置
                    ShardFastIndexConfigEntity fastIndexConfigEntity = ShardFastIndexConfigRepository.get()
                            .loadFastIndexConfig(taskEntity.getConfigid());
                    //更新分片配置表-读写标识和配置状态
                    ShardConfigRepository.get().setConfigRWmark(fastIndexConfigEntity.getConfigId(), rwMark,
                            ShardConfigStatusEnum.MOVEINDEX);
                    // The RW mark above is written with MOVEINDEX, the status the config still has
                    // at that point, and only after that does the status move from MOVEINDEX to
                    // ENABLE.
                    ShardConfigRepository.get().setConfigstatus(
                            fastIndexConfigEntity.getConfigId(), ShardConfigStatusEnum.MOVEINDEX,
                            ShardConfigStatusEnum.ENABLE);
                    //更新索引迁移状态
                    ShardFastIndexConfigRepository.get().setFastIndexConfigRWMark(taskEntity.getConfigid(), rwMark,
                            ShardFastIndexStatusEnum.ENABLING);
                    // The same mark-then-status order is used for the fast-index config, which
                    // goes from ENABLING to CONFIGURABLE before the index values are reset.
                    ShardFastIndexConfigRepository.get().setFastIndexConfigStatus(taskEntity.getConfigid(),
                            ShardFastIndexStatusEnum.ENABLING, ShardFastIndexStatusEnum.CONFIGURABLE);
                    //重置索引
                    ShardFastIndexConfigRepository.get().resetFastIndex(taskEntity.getConfigid(),
                            fastIndexConfigEntity.getLastFastIndex(), fastIndexConfigEntity.getFastIndex());
                    //KS拉取配置
                    ShardingManager.get().notifyReloadShardingConfig(entityNumber);
                    //推送KS中继消息
                    ShardingManager.get().notifyLimitTaskPaused(false, tableName);
                    //记录操作日志
                    ShardLogRepository.get().insertOperationLog(taskEntity.getId(), entityNumber,
                            ResManager.loadKDString("任务已成功终止，配置状态已更改为可配置。",
                                    "ShardingTaskEditPlugin_12", "bos-cbs-plugin"),
                            "MoveIndexTerminal");
                    // Waits for every node to confirm the new RW mark, retrying up to three times.
                    confirmNotifierCluster(entityNumber, tableName, rwMark);
                    // The model is updated only after cluster confirmation returns.
                    model.setValue("taskstatus", ShardTaskStatusEnum.TERMINATED.getKey());

                    //任务终止成功，提示
                    this.getView().showTipNotification(
                            ResManager.loadKDString("任务终止成功。",
                                    "ShardingTaskEditPlugin_8", "bos-cbs-plugin"));
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("操作无效，任务状态已变更，请刷新页面。",
                                    "ShardingTaskEditPlugin_7", "bos-cbs-plugin"));
                }
            } else if (messageBoxClosedEvent.getCallBackId().equals("terminateShardArchi")) {

                // Shard archive termination resets the archive config in addition to the steps
                // shared with the other branches.
                IDataModel model = this.getModel();
                // Primary key read the same way as in the other two branches.
                long pkValue = ((Long) model.getDataEntity().getPkValue()).longValue();
                //更新分表归档中间表 - 进度条，归档状态
                ShardProgressRepository.get().setProgressTerminated(pkValue);
                // Progress rows first, then split tasks, then the task row.
                ShardSplitTaskRepository.get().setSplitTaskTerminated(pkValue);
                // The returned count decides whether any cleanup runs.
                int success = ShardTaskRepository.get().setTaskTerminated(pkValue);

                // Cleanup below covers archive tables, the shard config and the archive config.
                if (success > 0) {
                    //任务终止成功，删除所有中间表，更新分片配置
                    ShardTaskEntity taskEntity = ShardTaskRepository.get().loadTask(pkValue);
                    // Entity number and config id come from the stored task.
                    String entityNumber = taskEntity.getEntitynumber();
                    // Table alias used for the RW lock and the notices.
                    String tableName = ORMConfiguration.innerGetDataEntityType(entityNumber, null).getAlias();
                    //删除中间表
                    ShardingTerminateServiceHelper.dropArchiveMoveProcessTable(taskEntity);
                    //推动KS中继消息加锁，停用迁移
                    String rwMark = ShardingManager.get().notifyLimitTableRW(tableName, true);
                    // 更新分片配置表-读写标识和配置状态
                    ShardArchiEntity shardArchiEntity = ShardArchiRepository.get().loadShardArchi(taskEntity.getConfigid());
                    // The archive record is looked up by the task's config id, and its own config
                    // id is the shard config that gets updated.
                    ShardConfigRepository.get().setConfigRWmark(shardArchiEntity.getConfigId(), rwMark,
                            ShardConfigStatusEnum.ARCHIVEMOVE);
                    // The shard config goes from ARCHIVEMOVE back to ENABLE after its RW mark is
                    // written.
                    ShardConfigRepository.get().setConfigstatus(
                            shardArchiEntity.getConfigId(), ShardConfigStatusEnum.ARCHIVEMOVE,
                            ShardConfigStatusEnum.ENABLE);
                    //更新归档状态
                    ShardArchiRepository.get().setShardArchiRWMark(taskEntity.getConfigid(), rwMark, ShardArchiStatusEnum.ENABLING);
                    // The archive config's mark is written with ENABLING before its status moves
                    // from ENABLING to CONFIGURABLE.
                    ShardArchiRepository.get().setShardArchiStatus(taskEntity.getConfigid(),
                            ShardArchiStatusEnum.ENABLING, ShardArchiStatusEnum.CONFIGURABLE);
                    //KS拉取配置
                    ShardingManager.get().notifyReloadShardingConfig(entityNumber);
                    //推送KS中继消息
                    ShardingManager.get().notifyLimitTaskPaused(false, tableName);
                    //记录操作日志
                    ShardLogRepository.get().insertOperationLog(taskEntity.getId(), entityNumber,
                            ResManager.loadKDString("任务已成功终止，配置状态已更改为可配置。",
                                    "ShardingTaskEditPlugin_12", "bos-cbs-plugin"),
                            "MoveIndexTerminal");
                    // Waits for the cluster to confirm the RW mark, as in the other branches.
                    confirmNotifierCluster(entityNumber, tableName, rwMark);
                    // The model is updated after cleanup and confirmation.
                    model.setValue("taskstatus", ShardTaskStatusEnum.TERMINATED.getKey());

                    //任务终止成功，提示
                    this.getView().showTipNotification(
                            ResManager.loadKDString("任务终止成功。",
                                    "ShardingTaskEditPlugin_8", "bos-cbs-plugin"));
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("操作无效，任务状态已变更，请刷新页面。",
                                    "ShardingTaskEditPlugin_7", "bos-cbs-plugin"));
                }
            }
        }
    }

    private void secondSleep(long second) {
        try {
            TimeUnit.SECONDS.sleep(second);
        } catch (InterruptedException e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * Asks the cluster whether every node has confirmed the table RW mark, and tries up to three
     * times. With retryCount starting at 3, the post-decrement test passes at 3, 2 and 1, so the
     * body runs three times. Each failed check re-sends the config reload and sleeps one second,
     * including after the third failure, so the worst case is about three seconds. The method then
     * returns normally whether or not all nodes confirmed.
     */
    private void confirmNotifierCluster(String entityName, String tableName, String rwMark) {
        int retryCount = 3;
        while (retryCount-- > 0) {
            ZKWatichConfirmNotifier confirmNotifier = DBTableRWNotifier
                    .confirmNotifierTableRW(entityName, tableName, rwMark);
            // 如果确认通知都做完了，则退出重试
            boolean confirmAll = confirmNotifier.isConfirmAll();
            if (confirmAll) {
                break;
            } else {
                // Re-sends the reload so that nodes which missed the first notice get another
                // chance before the next check.
                ShardingManager.get().notifyReloadShardingConfig(entityName);
                // 睡一秒，让中继消息走一会儿
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw ExceptionUtil.asRuntimeException(e);
                }

            }
        }
    }

    /**
     * Adds the task filter on every list query, matching the same entity number and task id that
     * beforeBindData sets.
     */
    public void setFilter(SetFilterEvent setFilterEvent) {
        //获取当前页面的任务ID
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The task id is matched against the list's task field, so only log rows of the open task
        // appear.
        Object taskID = dataEntity.getPkValue();
        Object entityNumber = dataEntity.getString("entitynumber");
        //setFilterEvent保留换页时候的查询条件
        setFilterEvent.getCustomQFilters()
                .add(new QFilter("entitynumber", "=", entityNumber).and(new QFilter("task", "=", taskID)));
    }

    /**
     * Sets the initial filter on the task log list before data is bound, so the first load already
     * shows only this task's rows.
     */
    @Override
    public void beforeBindData(EventObject event) {
        //进度条任务日志列表事件注册
        IFormView view = this.getView();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        BillList taskList = view.getControl("task_billlistap");
        Object taskID = dataEntity.getPkValue();
        Object entityNumber = dataEntity.getString("entitynumber");
        taskList.setFilter(
                new QFilter("entitynumber", "=", entityNumber).and(new QFilter("task", "=", taskID)));
        // Registers the list data provider listener for the list fetched from the view.
        taskList.addCreateListDataProviderListener(this);
    }

    /**
     * Draws the wizard for the loaded task, then starts polling. Each tick afterwards calls
     * onProgress.
     */
    @Override
    public void afterBindData(EventObject event) {
        ProgressBar progressbar = this.getControl("progressbarap");
        //判断条控制显示跳转到第几步
        guideStepDisplay();
        //开启进度条
        progressbar.start();
    }

    /**
     * Forms opened in ADDNEW status are refused: the user sees a message and the view closes, so
     * tasks are created only from a config.
     */
    public void createNewData(BizDataEventArgs event) {
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        //当前为新增界面
        if (status == OperationStatus.ADDNEW) {
            //弹窗提示：不能凭空创建任务，请从配置中启用
            view.showMessage(
                    ResManager.loadKDString("不能凭空创建任务，请从配置中启用。",
                            "ShardingTaskEditPlugin_1", "bos-cbs-plugin"));
            //直接关闭页面
            view.close();
        }
    }

    /**
     * Polling tick. It redraws the wizard, sets the bar percentage from the stored record counts,
     * writes the record-count label, stops polling when the status is no longer running, then
     * reloads task fields into the model and refreshes the log list.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        //判断条控制显示跳转到第几步
        guideStepDisplay();
        //刷新进度
        IDataModel model = this.getModel();
        String taskType = (String) model.getValue("tasktype");
        // SHARDENABLE tasks get a label that compares migrated rows against the header total. All
        // other types use the plain total label.
        boolean isToEnable = ShardTaskTypeEnum.SHARDENABLE.getKey().equals(taskType);
        ProgressBar progressbar = this.getControl("progressbarap");
        // Read before refreshTaskModel runs at the end of this method, so the stop decision and
        // percentage use the status loaded on the previous tick or at bind time.
        String taskStatus = (String) model.getValue("taskstatus");
        // Polling continues for EXECUTING, UNEXECUTED, PAUSE or an empty status. Any other status
        // stops the bar below.
        boolean progressStart = ShardTaskStatusEnum.EXECUTING.getKey().equals(taskStatus)
                || ShardTaskStatusEnum.UNEXECUTED.getKey().equals(taskStatus)
                || ShardTaskStatusEnum.PAUSE.getKey().equals(taskStatus)
                || StringUtils.isEmpty(taskStatus);
        boolean isSuccess = ShardTaskStatusEnum.SUCCESS.getKey().equals(taskStatus);
        // Reads fresh counts from the database on every tick rather than from the model.
        Map<String, Long> currentMovingProgress = getCurrentMovingProgress();
        // 任务成功时显示100%；未成功时即使数据已全部迁移，也最多显示99%
        if (isSuccess) {
            progressEvent.setProgress(100);
        } else {
            // For example, 500 of 500 records gives 100, which shows as 99 until the task status
            // becomes SUCCESS.
            int progress = currentMovingProgress.get("progress").intValue();
            if (progress == 100) {
                progressEvent.setProgress(progress - 1);
            } else {
                progressEvent.setProgress(progress);
            }
        }

        //设置任务描述
        Label label = this.getControl("label_desc");
        // The label shows the raw counts, such as 120/480, while the bar shows the percentage.
        label.setText((isToEnable ? ResManager.loadKDString("已迁移数据量/表头总数据量：",
                "ShardingTaskEditPlugin_2", "bos-cbs-plugin")
                : ResManager.loadKDString("已迁移数据量/总数据量：",
                "ShardingTaskEditPlugin_10", "bos-cbs-plugin"))
                + currentMovingProgress.get("moving_record") + "/"
                + currentMovingProgress.get("total_record"));
        // The bar is restarted by the continue button. Reopening the form starts it again through
        // afterBindData.
        if (!progressStart) {
            //停止自动刷新
            progressbar.stop();
        }

        //刷新表单
        refreshTaskModel();
        //刷新进度条任务日志列表
        BillList taskList = this.getView().getControl("task_billlistap");
        // Reloads the per-table rows, and the provider from createListDataProvider formats their
        // percentages.
        taskList.refresh();
    }

    /**
     * 获取当前任务的迁移进度
     *
     * @return 已迁移数据量、总数据量及进度百分比
     */
    private Map<String, Long> getCurrentMovingProgress() {
        // Returns three entries: moving_record, total_record and progress, an integer percentage.
        Map<String, Long> ret = new HashMap<>(3);
        IDataModel model = this.getModel();
        //请求分片分表状态
        Object pkValue = model.getDataEntity().getPkValue();
        Object entityNumber = model.getDataEntity().get("entitynumber");
        // The task is matched by both entity number and id.
        QFilter qf = new QFilter("entitynumber", "=", entityNumber);
        qf.and("id", "=", pkValue);
        DynamicObject dyObj = BusinessDataServiceHelper
                .loadSingle("bos_cbs_shard_task", "moving_record,total_record", qf.toArray());
        long movingRecord = 0;
        long totalRecord = 0;
        // A missing row leaves both counts at 0, which then gives a progress of 0.
        if (Objects.nonNull(dyObj)) {
            movingRecord = dyObj.getLong("moving_record");
            totalRecord = dyObj.getLong("total_record");
        }
        ret.put("moving_record", movingRecord);
        ret.put("total_record", totalRecord);
        // With a total of 0 there is no meaningful percentage, so progress is 0.
        if (totalRecord == 0) {
            // 规避除零异常
            ret.put("progress", 0L);
            return ret;
        }
        // Truncates rather than rounds: 1 of 3 records gives 33.33, stored as 33.
        ret.put("progress", (long) (movingRecord * 100.0 / totalRecord));
        return ret;
    }

    /**
     * 刷新进度条任务分片状态
     */
    private void refreshTaskModel() {
        IDataModel model = this.getModel();
        //请求表数据
        Object pkValue = model.getDataEntity().getPkValue();
        // Loads the whole task record by primary key. Only four fields are copied into the model.
        DynamicObject dynamicObject = BusinessDataServiceHelper
                .loadSingle(pkValue, "bos_cbs_shard_task");
        model.setValue("warningstatus", dynamicObject.getString("warningstatus"));
        model.setValue("taskstatus", dynamicObject.getString("taskstatus"));
        model.setValue("tasknode", dynamicObject.getString("tasknode"));
        // The COUNT field is copied as a string in the same way as the status fields.
        model.setValue("COUNT", dynamicObject.getString("COUNT"));
    }

    /**
     * 设置进度条所在步骤
     */
    private void guideStepDisplay() {
        // Chooses the wizard step from the task node: CLUSTERTBLOCK is step 0, CLUSTERTBUNLOCK is
        // step 2 and any other node is step 1. The step status is error, process or finish. Step
        // 1's title is renamed for index-migration and shard-archive tasks.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Wizard wizard = this.getControl("wizardap");
        String taskType = (String) this.getModel().getValue("tasktype");
        // 如果是索引迁移任务
        if (ShardTaskTypeEnum.MOVEINDEX == ShardTaskTypeEnum.from(taskType)) {
            // Index 1 is the middle step, which holds the data work, so only its title changes
            // with the task type.
            StepsOption stepsOption = wizard.getStepsOptions().get(1);
            stepsOption.setTitle(new LocaleString(
                    ResManager.loadKDString("索引迁移", "ShardingTaskEditPlugin_13", "bos-cbs-plugin")));
        } else if (ShardTaskTypeEnum.SHARDARCHIVE == ShardTaskTypeEnum.from(taskType)) {
            StepsOption stepsOption = wizard.getStepsOptions().get(1);
            stepsOption.setTitle(new LocaleString(
                    ResManager.loadKDString("分表归档", "ShardingConfigEditPlugin_28", "bos-cbs-plugin")));
        }
        String warningStatus = (String) model.getValue("warningstatus");
        String taskStatus = (String) model.getValue("taskstatus");
        String taskNode = (String) model.getValue("tasknode");
        //第一步：集群加锁
        if (ShardTaskNodeEnum.CLUSTERTBLOCK.getKey().equals(taskNode)) {
            // The record-count label is hidden while the cluster lock step runs and shown for the
            // other two steps.
            view.setVisible(false, "label_desc");
            Map<String, Object> currentStepMap = new HashMap<>(2);
            StepsOption stepsOption =
                    wizard.getStepsOptions().get(0);
            currentStepMap.put("currentStep", 0);
            // A TIMEOUT warning marks the step as error and adds a description that asks the user
            // to click. The update method opens the cluster detail form on that click.
            if (ShardTaskWarningStatusEnum.TIMEOUT.getKey().equals(warningStatus)) {
                //显示当前步骤的执行状态
                stepsOption.setDescription(
                        new LocaleString(ResManager.loadKDString("集群中节点同步异常，点击此处查看详情。",
                                "ShardingTaskEditPlugin_14", "bos-cbs-plugin")));
                currentStepMap.put("currentStatus", "error");
            } else {
                currentStepMap.put("currentStatus", "process");
            }
            // The edited option list is passed back to the control before the current step is set.
            wizard.setWizardStepsOptions(wizard.getStepsOptions());
            wizard.setWizardCurrentStep(currentStepMap);
        } else if (ShardTaskNodeEnum.CLUSTERTBUNLOCK.getKey().equals(taskNode)) {
            view.setVisible(true, "label_desc");
            Map<String, Object> currentStepMap = new HashMap<>(2);
            StepsOption stepsOption =
                    wizard.getStepsOptions().get(2);
            // The last step, the cluster unlock.
            currentStepMap.put("currentStep", 2);
            if (ShardTaskWarningStatusEnum.TIMEOUT.getKey().equals(warningStatus)) {
                //显示当前步骤的执行状态
                stepsOption.setDescription(
                        new LocaleString(ResManager.loadKDString("集群中节点同步异常，点击此处查看详情。",
                                "ShardingTaskEditPlugin_14", "bos-cbs-plugin")));
                currentStepMap.put("currentStatus", "error");
            } else if (ShardTaskStatusEnum.SUCCESS.getKey().equals(taskStatus)) {
                //显示当前步骤的执行状态
                currentStepMap.put("currentStatus", "finish");
            } else {
                currentStepMap.put("currentStatus", "process");
            }
            wizard.setWizardStepsOptions(wizard.getStepsOptions());
            wizard.setWizardCurrentStep(currentStepMap);
        } else {
            view.setVisible(true, "label_desc");
            Map<String, Object> currentStepMap = new HashMap<>(2);
            // Any task node other than the two cluster nodes, including an empty one, is shown as
            // the middle step.
            currentStepMap.put("currentStep", 1);
            // Only FAILED marks this step as error. Every other status shows it as in progress
            // with the migrating description.
            if (ShardTaskStatusEnum.FAILED.getKey().equals(taskStatus)) {
                //显示当前步骤的执行状态
                wizard.getStepsOptions().get(1).setDescription(new LocaleString(
                        ResManager.loadKDString("任务失败，请查看日志。", "ShardingTaskEditPlugin_15",
                                "bos-cbs-plugin")));
                currentStepMap.put("currentStatus", "error");
            } else {
                //显示当前步骤的执行状态
                wizard.getStepsOptions().get(1).setDescription(new LocaleString(
                        ResManager.loadKDString("数据分析迁移中。", "ShardingTaskEditPlugin_16",
                                "bos-cbs-plugin")));
                currentStepMap.put("currentStatus", "process");
            }
            wizard.setWizardStepsOptions(wizard.getStepsOptions());
            wizard.setWizardCurrentStep(currentStepMap);
        }
    }

    /**
     * Wraps the default list provider so that rows with a shard_progress column get a percentage
     * text computed from their record counts. Lists without that column pass through unchanged.
     */
    @Override
    public void createListDataProvider(
            BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
        beforeCreateListDataProviderArgs.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Lets the default provider fetch the page first. This method only post-processes
                // the rows.
                DynamicObjectCollection rows = super.getData(start, limit);

                // An empty page has no row to check the entity type from, so it is returned as is.
                if (rows.isEmpty()) {
                    return rows;
                }

                // 判断是否是任务进度条列表
                if (!rows.get(0).getDataEntityType().getProperties()
                        .containsKey("shard_progress")) {
                    return rows;
                }

                for (DynamicObject row : rows) {
                    BigDecimal shardTotalRecord = row.getBigDecimal("shard_total_record");
                    BigDecimal shardMovingRecord = row.getBigDecimal("shard_moving_record");

                    //当前总记录为空，不管
                    if (shardTotalRecord.compareTo(BigDecimal.ZERO) == 0) {
                        //如果是执行成功，直接返回100%
                        if ("2".equals(row.getString("taskstatus"))) {
                            row.set("shard_progress", "100%");
                        }
                        continue;
                    }

                    //迁移记录为0，直接0%
                    if (shardMovingRecord.compareTo(BigDecimal.ZERO) == 0) {
                        // Skips the division when nothing has moved yet.
                        row.set("shard_progress", "0%");
                        continue;
                    }

                    //百分比为100，不显示小数点，否则保留1位小数
                    BigDecimal progress = shardMovingRecord.multiply(HUNDRED).divide(shardTotalRecord, 1, BigDecimal.ROUND_HALF_UP);
                    if (progress.compareTo(HUNDRED) == 0) {
                        // Drops the decimal so 100.0 prints as 100%. Other values keep one decimal
                        // place, such as 33.3%.
                        row.set("shard_progress", progress.setScale(0) + PERCENT);
                        continue;
                    }

                    row.set("shard_progress", progress + PERCENT);
                }

                return rows;
            }
        });

    }

    /**
     * 打开集群详情页面
     *
     * @param stepEvent 步骤条事件
     */
    @Override
    public void update(StepEvent stepEvent) {
        // Only steps 0 and 2, the cluster lock and unlock steps, open details, and only while the
        // warning status is TIMEOUT, which matches the click-here descriptions set in
        // guideStepDisplay.
        int value = stepEvent.getValue();
        IDataModel model = this.getModel();
        String warningStatus = (String) model.getValue("warningstatus");
        if ((value == 0 || value == 2) && warningStatus
                .equals(ShardTaskWarningStatusEnum.TIMEOUT.getKey())) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("bos_cbs_shard_cluster");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            String entityNumber = (String) model.getValue("entitynumber");
            ORM orm = ORM.create();
            // The detail form receives the table alias and the entity number of this task.
            String tableName = orm.getDataEntityType(entityNumber).getAlias();
            fsp.getCustomParams().put("tableName", tableName);
            fsp.getCustomParams().put("entityNumber", entityNumber);
            // 任务类型为分表归档
            if (ShardTaskTypeEnum.SHARDARCHIVE.getKey().equals(model.getValue("tasktype"))) {
                // For shard archive tasks the task's config field refers to an archive record, and
                // the shard config id is taken from that record's configid reference.
                DynamicObject configLoad = BusinessDataServiceHelper
                        .loadSingle(model.getValue("config"), "bos_cbs_shard_archi");
                Long configid = ((DynamicObject)configLoad.get("configid")).getLong("id");
                fsp.getCustomParams().put("config", configid);
            } else if (ShardTaskTypeEnum.MOVEINDEX.getKey().equals(model.getValue("tasktype"))) {
                // For index migration the record is a fast-index config, and the shard config id
                // comes from its config reference.
                DynamicObject configLoad = BusinessDataServiceHelper
                        .loadSingle(model.getValue("config"), "bos_cbs_shard_fast_index");
                Long configid = ((DynamicObject)configLoad.get("config")).getLong("id");
                fsp.getCustomParams().put("config", configid);
            } else {
                // For other task types the task's config value is passed straight to the detail
                // form.
                fsp.getCustomParams().put("config", model.getValue("config"));
            }

            // Opens the cluster detail as a modal form, as set on the open style above.
            this.getView().showForm(fsp);
        }
    }
}
