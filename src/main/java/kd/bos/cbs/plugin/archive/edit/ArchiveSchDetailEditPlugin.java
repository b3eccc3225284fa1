/*
 * Lists archive tasks of one entity and archive route that have not been reversed, and lets the
 * user queue the reversal of the current task's batch. The same four-part filter is set before
 * binding and appended on every list query through the filter listener. The anti_archive operation
 * is always cancelled: when archive accounts are enabled it shows a confirm whose Yes runs
 * ensure_anti_archive, and afterDoOperation then queues the reverse task by batch number.
 */
package kd.bos.cbs.plugin.archive.edit;

import java.util.EventObject;

import kd.bos.archive.ArchiveManager;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.archive.DBArchiveRuntime;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * @description: 反归档界面的扩展
 */
public class ArchiveSchDetailEditPlugin extends AbstractFormPlugin implements SetFilterListener, ArchiveConstant {

    Log logger = LogFactory.getLog(ArchiveSchDetailEditPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        BillList taskList = this.getView().getControl("billlistap");
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Keeps only rows for the passed entity and archive route whose reversestatus is "0" and
        // whose task type is the ARCHIVE key; setFilter builds the identical filter, so both must
        // change together.
        taskList.setFilter(
            new QFilter("entitynumber", "=", formShowParameter.getCustomParam("entityNumber")).and(
                new QFilter("archiveroute", "=", formShowParameter.getCustomParam("archiveRoute")).and(
                    new QFilter("reversestatus", "=", "0").and(
                        new QFilter("tasktype", "=", ArchiveTaskTypeEnum.ARCHIVE.getKey())))));
    }

    @Override
    public void registerListener(EventObject e) {
        IFormView view = this.getView();
        BillList taskList = view.getControl("billlistap");
        taskList.addSetFilterListener(this);
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Appending to the custom filters on each query keeps the restriction in force when the
        // list reloads, pages or applies user filters.
        setFilterEvent.getCustomQFilters().add(
            new QFilter("entitynumber", "=", formShowParameter.getCustomParam("entityNumber")).and(
                new QFilter("archiveroute", "=", formShowParameter.getCustomParam("archiveRoute")).and(
                    new QFilter("reversestatus", "=", "0").and(
                        new QFilter("tasktype", "=", ArchiveTaskTypeEnum.ARCHIVE.getKey())))));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate)e.getSource();
        String operateKey = op.getOperateKey();
        if ("anti_archive".equals(operateKey)) {
            // 若未在归档中心进行相关归档参数配置，禁止
            if (DBArchiveRuntime.get().getArchiveAccountEnable()) {
                String confirmTip =
                    ResManager.loadKDString("请确认是否反归档。", "ArchiveSchDetailEditPlugin_0", "bos-cbs-plugin");
                ConfirmCallBackListener confirmCallBackListener =
                    new ConfirmCallBackListener("ensure_anti_archive");
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    confirmCallBackListener);
            } else {
                this.getView()
                    .showMessage(ResManager.loadKDString("请先开启数据归档配置。", "ArchiveSchDetailEditPlugin_1",
                        "bos-cbs-plugin"));
            }
            // 取消本次操作，由确认框回调继续处理
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 归档中心点击确认反归档的处理
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes
            && messageBoxClosedEvent.getCallBackId().equals("ensure_anti_archive")) {
            // Runs ensure_anti_archive as a new operation, so the actual work happens in
            // afterDoOperation for that key.
            this.getView().invokeOperation("ensure_anti_archive");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs ae) {
        String operateKey = ae.getOperateKey();
        if ("ensure_anti_archive".equals(operateKey)) {
            BillList billList = this.getView().getControl("billlistap");
            // Uses the focused row rather than checked rows, so one batch is queued per confirm;
            // with no focused row this throws NullPointerException.
            Object primaryKeyValue = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            // 按批次添加反归档任务
            try {
                // The row's primary key is passed as the batch number and must be a Long for the
                // cast.
                ArchiveManager.get().addArchiveReverseTaskByBatchNo((Long)primaryKeyValue);
            } catch (Exception e) {
                // Errors are shown to the user with the exception message and also logged.
                this.getView().showMessage(String.format(
                    ResManager.loadKDString("反归档过程中出现错误:%s。", "ArchiveSchDetailEditPlugin_2", "bos-cbs-plugin"),
                    e.getMessage()));
                logger.error("Anti-Archive error:" + e.getMessage(), e);
            }
        }
    }

}
