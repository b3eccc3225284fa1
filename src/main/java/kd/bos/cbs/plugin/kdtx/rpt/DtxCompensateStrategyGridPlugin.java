/*
 * Form plugin for one retry strategy that keeps its stored expression in step with the form. The
 * expression is total days, a semicolon, then comma-separated day:count pairs. Under the custom
 * type, changing total days rebuilds the detail rows. Under the decline type, changing any of four
 * header counts regenerates the expression directly. Before save it rejects a duplicate code for
 * new records, then either builds the expression from the detail rows or checks the generated one
 * against a pattern. After a successful save or delete it passes the record id to the list
 * plugin's static helpers, and on close it refreshes the parent view.
 */
package kd.bos.cbs.plugin.kdtx.rpt;

import java.sql.ResultSet;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;

/**
 * 重试策略 表单插件
 *
 */
public class DtxCompensateStrategyGridPlugin extends AbstractBillPlugIn {

    /**
     * Total days, a semicolon, then one or more day:count pairs, each optionally followed by a
     * comma; for example "3;1:5,2:3,3:2" matches.
     */
    private static final String PATTER = "\\d+;(\\d+:\\d+,?)+";
    private static final String TOTAL_DAYS_KEY = "total_days";
    private static final String KEY_ENTRYENTITY = "entryentity";
    /**
     * Field keys of the detail rows as indexed in changeEntryEntity: index 0 is the day number and
     * index 1 is the retry count.
     */
    private static final String[] KEY_ENTRYFIELD = {"day", "retry_count"};

    private static final String BTN_SAVE = "save";
    // 类型为自定义
    private static final String CUSTOM_TYPE = "1";
    // 类型为衰减
    private static final String DECLINE_TYPE = "2";

    private static final String FIRST_RETRY_COUNT = "first_retry_count";

    private static final String DAY_DECLINE_COUNT = "day_decline_count";

    private static final String MIN_RETRY_COUNT = "min_retry_count";

    private static final String TYPE = "type";

    private static final String EXPRESS = "express";

    private static final String NUMBER = "number";

    private static final String DAY = "day";

    private static final String RETRY_COUNT = "retry_count";

    private static final String BTN_DELETE = "delete";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        //重试天数发生变化时
        String type = (String) getModel().getValue(TYPE);
        if (type.equals(CUSTOM_TYPE) && TOTAL_DAYS_KEY.equals(fieldKey)) {
            // The first change record carries the new total days, which sizes the rebuilt detail
            // grid.
            int value = (int) e.getChangeSet()[0].getNewValue();
            changeEntryEntity(value);
        } else if (type.equals(DECLINE_TYPE) && (TOTAL_DAYS_KEY.equals(fieldKey) || FIRST_RETRY_COUNT.equals(fieldKey)
                || DAY_DECLINE_COUNT.equals(fieldKey) || MIN_RETRY_COUNT.equals(fieldKey))) {
            //重试天数和首次重试次数均大于0时生成表达式
            int totalDays = (int) getModel().getValue(TOTAL_DAYS_KEY);
            int firstRetryCount = (int) getModel().getValue(FIRST_RETRY_COUNT);
            int dayDeclineCount = (int) getModel().getValue(DAY_DECLINE_COUNT);
            int minRetryCount = (int) getModel().getValue(MIN_RETRY_COUNT);
            // When either value is not positive the expression is left as it was; if it is still
            // empty, the save check reports it.
            if (totalDays > 0 && firstRetryCount > 0) {
                changeExpress(totalDays, firstRetryCount, dayDeclineCount, minRetryCount);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // 修改首次重试次数为必填。(防止不填数据处理出错。)
        FieldEdit o = (FieldEdit) this.getView().getControl(FIRST_RETRY_COUNT);
        o.setMustInput(true);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate form = (FormOperate) args.getSource();
        String operateKey = form.getOperateKey();
        IDataModel dataModel = getModel();
        OperationStatus operationStatus = getView().getFormShowParameter().getStatus();
        String type = (String) dataModel.getValue(TYPE);
        String code = (String) dataModel.getValue(NUMBER);
        int totalDays = (int) dataModel.getValue("total_days");
        // Only the save operation is checked; every other operation key passes through untouched.
        if (BTN_SAVE.equals(operateKey)) {
            //新增时在保存操作之前校验编码是否已存在
            if (operationStatus.equals(OperationStatus.ADDNEW) && existCode(code)) {
                this.getView().showErrorNotification(ResManager.loadKDString("重试策略编码已存在，请勿重复添加。", "DTXTxCompensateListPlugin_4", "bos-cbs-plugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            //组装明细数据 为了下面校验
            if (CUSTOM_TYPE.equals(type)) {
                DynamicObjectCollection collection = dataModel.getEntryEntity(KEY_ENTRYENTITY);
                if (collection.size() == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("策略明细不能为空。", "DTXTxCompensateListPlugin_5", "bos-cbs-plugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // The header's total days comes first, then each row as day:count in grid order
                // with commas between. Rows (1,1) and (2,3) with total days 2 give "2;1:1,2:3".
                // The prefix comes from the header field, not from the row count.
                StringBuilder builder = new StringBuilder();
                builder.append(totalDays).append(";");
                for (int i = 0; i < collection.size(); i++) {
                    int day = collection.get(i).getInt("day");
                    int count = collection.get(i).getInt("retry_count");
                    builder.append(day).append(":").append(count);
                    if (i != collection.size() - 1) {
                        builder.append(",");
                    }
                }
                // The expression is written into the model before the save proceeds, so the
                // assembled string is part of what gets saved.
                this.getModel().setValue(EXPRESS, builder.toString());
            } else if (DECLINE_TYPE.equals(type)) {
                //校验重试策略表达式是否符合规范
                String express = (String) this.getModel().getValue(EXPRESS);
                if (StringUtils.isEmpty(express)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("数据不完整，请检查重试天数、第一次重试次数是否填写完整。", "DTXTxCompensateListPlugin_6", "bos-cbs-plugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (!express.matches(PATTER)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("格式错误,请联系管理员。", "DTXTxCompensateListPlugin_7", "bos-cbs-plugin", new Object[0]));
                    // Cancelling stops the save; no return is needed because nothing follows in
                    // this branch.
                    args.setCancel(true);

                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // A missing or failed result skips notification, so schedule tasks are only touched after
        // the record actually changed.
        if (afterDoOperationEventArgs.getOperationResult() == null || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // On delete the id is still read from this form's model, which holds the record just
        // removed.
        Long id = (Long) this.getModel().getValue("id");
        if (BTN_SAVE.equals(operateKey)) {
            // Saving leaves assignments in place and only asks the scheduler to update the task of
            // each scene assigned to this strategy.
            DtxCompensateStrategyListPugin.updateAssignedTarget(new Object[]{id});
        } else if (BTN_DELETE.equals(operateKey)) {
            DtxCompensateStrategyListPugin.deleteAssignedTarget(new Object[]{id});
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // This runs only when the form was opened from another view. The parent runs its refresh
        // operation, and the action is pushed to its client so the list shows the change.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);
        }
    }


    /**
     * Returns true when at least one row has this code, since ResultSet::next reports whether a
     * first row exists.
     */
    private boolean existCode(String code) {
        String sql = "select fid from t_cbs_dtx_retry_strategy where fcode = ?";
        return DB.query(DBRoute.base, sql, new Object[]{code}, ResultSet::next);
    }

    /**
     * Replaces all detail rows with num fresh ones, numbering days 1 to num with a retry count of
     * 1 each. For example, num 3 yields (1,1),(2,1),(3,1). Any edits made to the previous rows are
     * discarded.
     */
    private void changeEntryEntity(int num) {
        IDataModel dataModel = this.getModel();
        dataModel.deleteEntryData(KEY_ENTRYENTITY);
        dataModel.batchCreateNewEntryRow(KEY_ENTRYENTITY, num);
        for (int i = 0; i < num; i++) {
            dataModel.setValue(KEY_ENTRYFIELD[0], i + 1, i);
            dataModel.setValue(KEY_ENTRYFIELD[1], 1, i);
        }
    }

    /**
     * Counts start at firstRetryCount and fall by dayDeclineCount per day, and are never written
     * below minRetryCount. Example: 3 days, first 5, decline 2, minimum 2 gives 5, then 3, then
     * max(1,2)=2, so "3;1:5,2:3,3:2".
     */
    private void changeExpress(int totalDays, int firstRetryCount, int dayDeclineCount, int minRetryCount) {
        StringBuilder builder = new StringBuilder();
        builder.append(totalDays).append(";");
        for (int i = 1; i <= totalDays; i++) {
            builder.append(i).append(":").append(firstRetryCount > minRetryCount ? firstRetryCount : minRetryCount);
            // The running count keeps falling past the floor; only the value written is clamped.
            firstRetryCount -= dayDeclineCount;
            if (i != totalDays) {
                builder.append(",");
            }
        }
        this.getModel().setValue(EXPRESS, builder.toString());
    }
}
