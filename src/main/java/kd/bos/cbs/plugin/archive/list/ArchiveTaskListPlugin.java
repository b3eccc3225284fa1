/*
 * Drives the toolbar actions on the archive task list, where the user can retry or terminate the
 * task in the selected row. Retry runs in one pass: it checks the task status, takes a task lock,
 * resets the split tasks, subtasks and main task to unexecuted, then releases the lock. Terminate
 * runs in two steps: itemClick checks the rule and shows a confirm dialog, and confirmCallBack
 * reloads the task and checks the same rule again before deleting its split tasks, marking it
 * terminated and dropping its primary-key table. Both handlers read the selected row from the
 * "billlistap" list control, and isCanTerminate holds the one rule for when a task may be
 * terminated.
 */
package kd.bos.cbs.plugin.archive.list;

import java.sql.SQLException;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.archive.config.AccountEnable;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.repository.ArchiveSubTaskRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.BaseConfiguration;
import kd.bos.archive.task.config.ConfigurationFactory;
import kd.bos.archive.task.service.elasticsearch.config.ESConfig;
import kd.bos.cbs.plugin.archive.common.util.ArchiveFormUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.archive.ArchiveName;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArchiveTaskListPlugin extends AbstractListPlugin {


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers for toolbar clicks; without this, itemClick is never called for the retry or
        // terminate buttons.
        this.addItemClickListeners("_toolbar_");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        IFormView view = this.getView();
        String itemKey = evt.getItemKey();
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        // The archive switch is checked before the selected row is looked at, so the tip shows
        // even when no row is selected.
        if (("bar_retry".equals(itemKey) || "bar_terminate".equals(itemKey)) && !AccountEnable.isEnable()) {
            this.getView().showTipNotification(ResManager.loadKDString("归档功能未启用。", "ArchiveDataBaseTreeListPlugin_6", "bos-cbs-plugin"));
            return;
        }

        // With no selected row, the click does nothing and shows no message.
        if (Objects.nonNull(currentSelectedRowInfo)) {
            long primaryKeyValue = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
            // Reads the selected task's current status, node and type from the database, so the
            // checks below use stored values rather than what the list is showing.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_cbs_archi_task",
                    "entitynumber,taskstatus,tasknode,tasktype",
                    new QFilter("id", "=", primaryKeyValue).toArray());
            String taskStatus = dynamicObject.getString("taskstatus");
            String entityNumber = dynamicObject.getString("entitynumber");
            String tasknode = dynamicObject.getString("tasknode");
            String tasktype = dynamicObject.getString("tasktype");
            if (itemKey.equals("bar_retry")) {
                //提交刷新配置任务 刷新archive config
                ArchiveService.get().submitChangeTask(entityNumber);
                if (!taskStatus.equals(ArchiveTaskStatusEnum.EXECUTING.getKey())
                        && !taskStatus.equals(ArchiveTaskStatusEnum.FAILED.getKey())) {
                    view.showTipNotification(ResManager.loadKDString("失败或执行中的任务可重试，其它状态操作无效。", "ArchiveTaskListPlugin_1", "bos-cbs-plugin"));
                    return;
                }
                // The lock result has three states: null means an old lock was not released after
                // an interruption, false means the task is running normally, and true means the
                // lock was taken and must be released at the end of this branch.
                Boolean lockValid = ArchiveFormUtils.taskLock(entityNumber);
                if (lockValid == null) {
                    view.showErrorNotification(ResManager.loadKDString("ZK曾中断，未正确释放锁，请等待释放或请进monitor解锁。", "ShardingTaskEditPlugin_9", "bos-cbs-plugin"));
                    return;
                } else if (!lockValid) {
                    view.showTipNotification(ResManager.loadKDString("任务正常执行中，操作无效。", "ShardingTaskEditPlugin_4", "bos-cbs-plugin"));
                    return;
                }

                // Resets split tasks first, so their ids can be loaded and passed on to the
                // subtask reset.
                ArchiveSplitTaskRepository.get().setSplitTaskUnexecuted(primaryKeyValue);
                List<ArchiveSplitTaskEntity> splitTaskEntityList = ArchiveSplitTaskRepository.get().loadSplitTaskList(primaryKeyValue);
                List<Long> idList = splitTaskEntityList.stream().map(ArchiveSplitTaskEntity::getId).collect(Collectors.toList());
                // The main task id is added to the split task ids, so subtasks attached directly
                // to the main task are reset too.
                idList.add(primaryKeyValue);
                ArchiveSubTaskRepository.get().setSubTaskUnexecuted(idList);
                int ret = ArchiveTaskRepository.get().setTaskUnexecuted(primaryKeyValue);
                // A count of zero means no row was updated, so the retry count is reset and the
                // user is told only when the main task actually changed.
                if (ret > 0) {
                    ArchiveTaskRepository.get().updateTaskRetryInfo(0, primaryKeyValue);
                    view.showTipNotification(ResManager.loadKDString("已执行重试操作，正在通知任务重启。", "ShardingTaskEditPlugin_3", "bos-cbs-plugin"));
                }
                // The lock is released whether or not the main task row was updated.
                ArchiveFormUtils.releaseTaskLock();
                view.invokeOperation("refresh");
            } else if ("bar_terminate".equals(itemKey)) {

                // This first check only decides whether to ask for confirmation; confirmCallBack
                // checks the rule again on a freshly loaded task.
                if (!isCanTerminate(entityNumber, taskStatus, tasktype, tasknode)) {
                    view.showTipNotification(ResManager.loadKDString("失败且未发生数据迁移的任务可终止，其它状态操作无效。", "ArchiveTaskListPlugin_2", "bos-cbs-plugin"));
                    return;
                }
                String confirmTip = ResManager.loadKDString("终止操作后归档过程所有中间表都会被删除，是否确认？", "ArchiveTaskListPlugin_5", "bos-cbs-plugin");
                // The callback id "terminateArchive" must match the id that confirmCallBack
                // compares against.
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("terminateArchive");
                view.showConfirm(confirmTip, MessageBoxOptions.YesNo,
                        ConfirmTypes.Default, confirmCallBackListener);

            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            if (messageBoxClosedEvent.getCallBackId().equals("terminateArchive")) {

                // The selected row is read again here, because the dialog result arrives in a
                // separate event from the click.
                BillList billList = (BillList) this.getControl("billlistap");
                ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
                if (Objects.nonNull(currentSelectedRowInfo)) {
                    long pkValue = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
                    // Reloading the task and checking again catches a status change made while the
                    // dialog was open, and the tip below asks the user to refresh.
                    ArchiveTaskEntity archiveTaskEntity = ArchiveTaskRepository.get().loadTask(pkValue);

                    if (isCanTerminate(archiveTaskEntity.getEntitynumber(),
                            archiveTaskEntity.getTaskstatus().getKey(),
                            archiveTaskEntity.getTasktype().getKey(),
                            archiveTaskEntity.getTasknode().getKey())) {
                        // Split tasks are deleted before the main task is marked terminated.
                        ArchiveSplitTaskRepository.get().deleteSplitTask(pkValue);
                        // A count of zero means the status change did not happen, so no cleanup
                        // follows and the user is asked to refresh.
                        int success = ArchiveTaskRepository.get().setTaskTerminated(pkValue);
                        if (success > 0) {
                            // A parent id of 0 means there is no parent task; otherwise the
                            // parent's barrier count is reduced by one for this task.
                            if (archiveTaskEntity.getParentid() != 0) {
                                // 回退父任务计数
                                ArchiveTaskRepository.get().decrBarriercount(archiveTaskEntity.getParentid());
                            }

                            // Reloaded after termination, so the configuration is built from the
                            // task as it now stands.
                            ArchiveTaskEntity taskEntity = ArchiveTaskRepository.get().loadTask(pkValue);
                            BaseConfiguration configuration = ConfigurationFactory.createConfig(taskEntity);
                            // The primary-key table name is built from the configured main table
                            // and the configuration suffix, and that table is dropped on the
                            // source route.
                            String mainMvTable = ArchiveName.of(configuration.getMainTable()).getArchivePkmTable(configuration.getConfigEntity().getSuffix());
                            try {
                                TableManager.get().dropTable(configuration.getFromRoute(), mainMvTable);
                            } catch (SQLException throwables) {
                                // If the drop fails, the status is moved from TERMINATED to FAILED
                                // before the error is rethrown, so the task can still be retried
                                // or terminated again.
                                ArchiveTaskRepository.get().setNextTaskstatus(
                                        taskEntity.getId(),
                                        ArchiveTaskStatusEnum.TERMINATED,
                                        ArchiveTaskStatusEnum.FAILED);
                                throw new KDException(BosErrorCode.bOS, throwables);
                            }

                            // The success log and the on-screen tip are sent only after the drop
                            // has succeeded.
                            ArchiveLogPublish.get().publishLog(taskEntity.getId(),
                                    taskEntity.getEntitynumber(),
                                    ResManager.loadKDString("任务终止成功。", "ArchiveTaskListPlugin_4", "bos-cbs-plugin"),
                                    "ArchiveTerminal");
                            this.getView().invokeOperation("refresh");
                            this.getView().showTipNotification(ResManager.loadKDString("任务终止成功。", "ArchiveTaskListPlugin_4", "bos-cbs-plugin"));
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("操作无效，任务状态已变更，请刷新页面。", "ArchiveTaskListPlugin_3", "bos-cbs-plugin"));
                        }


                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("操作无效，任务状态已变更，请刷新页面。", "ArchiveTaskListPlugin_3", "bos-cbs-plugin"));
                    }
                }
            }
        }
    }

    /**
     * A task may be terminated only if it FAILED at an early node. ARCHIVE, UNARCHIVE, DATASYNC
     * and ARCHIVESYNC tasks qualify at TASKSTART, PKINSERT or TBSTRUCTCHK, and DATACLEAN tasks
     * qualify only at TASKSTART or PKINSERT. For example, a FAILED DATACLEAN task at TBSTRUCTCHK
     * returns false, and any other task type returns false.
     */
    private boolean isCanTerminate(String entityNumber, String taskStatus, String tasktype, String tasknode) {
        boolean isCanTerm = false;
        // Log entities can never be terminated while the ES log service is enabled, whatever their
        // status.
        if (ArchiveService.isLogEntity(entityNumber) && ESConfig.getDcESServer().isEslogEnable()) {
            return isCanTerm;
        }
        if (taskStatus.equals(ArchiveTaskStatusEnum.FAILED.getKey())) {
            if (tasktype.equals(ArchiveTaskTypeEnum.ARCHIVE.getKey())
                    || tasktype.equals(ArchiveTaskTypeEnum.UNARCHIVE.getKey())) {
                if (tasknode.equals(ArchiveTaskNodeEnum.TASKSTART.getKey())
                        || tasknode.equals(ArchiveTaskNodeEnum.PKINSERT.getKey())
                        || tasknode.equals(ArchiveTaskNodeEnum.TBSTRUCTCHK.getKey())) {
                    isCanTerm = true;
                }
            } else if (tasktype.equals(ArchiveTaskTypeEnum.DATASYNC.getKey())
                    || tasktype.equals(ArchiveTaskTypeEnum.ARCHIVESYNC.getKey())) {
                if (tasknode.equals(ArchiveTaskNodeEnum.TASKSTART.getKey())
                        || tasknode.equals(ArchiveTaskNodeEnum.PKINSERT.getKey())
                        || tasknode.equals(ArchiveTaskNodeEnum.TBSTRUCTCHK.getKey())) {
                    isCanTerm = true;
                }
            } else if (tasktype.equals(ArchiveTaskTypeEnum.DATACLEAN.getKey())) {
                if (tasknode.equals(ArchiveTaskNodeEnum.TASKSTART.getKey())
                        || tasknode.equals(ArchiveTaskNodeEnum.PKINSERT.getKey())) {
                    isCanTerm = true;
                }
            }
        }
        return isCanTerm;
    }
}
