/*
 * Keeps the limit scene configuration form consistent by enabling, locking, requiring and clearing
 * fields as values change. propertyChanged reacts to edits of the async flag, algorithm, range and
 * limit type. afterBindData applies nearly the same rules once a record is bound, so an opened
 * record starts in the state an edit would leave it. Both read the current values from the shared
 * data model and then set control state on the view. In edit status, afterBindData also stamps the
 * updated field with the current time.
 */
package kd.bos.cbs.plugin.limiter.form;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;

/**
 * The field keys below are the model property names that the handlers compare against and pass to
 * getValue, setValue and getControl.
 */
public class LimitSceneConfigFormPlugin extends AbstractBillPlugIn {
    private final static String ENTITY = "limit_scene_config";
    private final static String SAVE_BTN = "save";
    private final static String NEW_BTN = "new";
    private final static String MODIFY_BTN = "modify";
    private final static String ALGORITHM_FIELD = "algorithm";
    private final static String RANGE_FIELD = "range";
    private final static String WINDOW_TIME_FIELD = "windowtime";
    private final static String WINDOW_TIME_UNIT_FIELD = "windowtimeunit";
    private final static String LIMIT_TYPE_FIELD = "limittype";
    private final static String MAX_COUNT_FIELD = "maxcount";
    private final static String IS_ASYNC_FIELD = "isasync";
    private final static String UPDATED_FIELD = "updated";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the name of the changed property is used. Every branch rereads current values from
        // the model, so each check sees the combined form state, not just the new value.
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        // 算法
        if (IS_ASYNC_FIELD.equals(propertyName) || ALGORITHM_FIELD.equals(propertyName) || RANGE_FIELD.equals(propertyName)) {
            Boolean isasync = (Boolean) model.getValue(IS_ASYNC_FIELD);
            String algorithm = (String) model.getValue(ALGORITHM_FIELD);
            String range = (String) model.getValue(RANGE_FIELD);
            // Nothing is rebuilt until both algorithm and range hold a non-empty value, so a
            // half-filled form keeps its current unit choices.
            if (algorithm != null && algorithm.length() != 0 && range != null && range.length() != 0) {
                // 异步 && 固定窗 && 集群，窗口设置为均分且不可调节
                if (isasync && algorithm.equals("1") && range.equals("1")) {
                    // The window length is fixed at 1 and locked. The unit is cleared so that a
                    // unit picked from the old item list cannot outlive the list swap.
                    model.setValue(WINDOW_TIME_FIELD, "1");
                    this.getView().setEnable(false, new String[]{WINDOW_TIME_FIELD});
                    model.setValue(WINDOW_TIME_UNIT_FIELD, null);
                    // This list offers minute, hour and day (values 1 to 3) and drops second
                    // (value 0).
                    List<ComboItem> comboItemList = new ArrayList<>();
                    ComboItem comboItem1 = new ComboItem();
                    comboItem1.setCaption(new LocaleString(ResManager.loadKDString("分", "LimitSceneConfigFormPlugin_time_1", "bos-cbs-plugin")));
                    comboItem1.setValue("1");
                    comboItemList.add(comboItem1);
                    ComboItem comboItem2 = new ComboItem();
                    comboItem2.setCaption(new LocaleString(ResManager.loadKDString("时", "LimitSceneConfigFormPlugin_time_2", "bos-cbs-plugin")));
                    comboItem2.setValue("2");
                    comboItemList.add(comboItem2);
                    ComboItem comboItem3 = new ComboItem();
                    comboItem3.setCaption(new LocaleString(ResManager.loadKDString("天", "LimitSceneConfigFormPlugin_time_3", "bos-cbs-plugin")));
                    comboItem3.setValue("3");
                    comboItemList.add(comboItem3);
                    ComboEdit comboEdit = getControl(WINDOW_TIME_UNIT_FIELD);
                    comboEdit.setComboItems(comboItemList);
                } else {
                    // Any other combination reopens the window length. The unit is cleared here
                    // too, because the list becomes second, minute and hour, so day (value 3) is
                    // no longer offered.
                    this.getView().setEnable(true, new String[]{WINDOW_TIME_FIELD});
                    // 重置限流时间
                    model.setValue(WINDOW_TIME_UNIT_FIELD, null);
                    List<ComboItem> comboItemList = new ArrayList<>();
                    ComboItem comboItem0 = new ComboItem();
                    comboItem0.setCaption(new LocaleString(ResManager.loadKDString("秒", "LimitSceneConfigFormPlugin_time_0", "bos-cbs-plugin")));
                    comboItem0.setValue("0");
                    comboItemList.add(comboItem0);
                    ComboItem comboItem1 = new ComboItem();
                    comboItem1.setCaption(new LocaleString(ResManager.loadKDString("分", "LimitSceneConfigFormPlugin_time_1", "bos-cbs-plugin")));
                    comboItem1.setValue("1");
                    comboItemList.add(comboItem1);
                    ComboItem comboItem2 = new ComboItem();
                    comboItem2.setCaption(new LocaleString(ResManager.loadKDString("时", "LimitSceneConfigFormPlugin_time_2", "bos-cbs-plugin")));
                    comboItem2.setValue("2");
                    comboItemList.add(comboItem2);
                    ComboEdit comboEdit = getControl(WINDOW_TIME_UNIT_FIELD);
                    comboEdit.setComboItems(comboItemList);
                }
            }
        }
        // For an algorithm change this runs after the block above, so its enable calls are the
        // ones that remain. For algorithm 1 or 2 it reopens all four fields and then repeats the
        // fixed-window, cluster and async check so that window time stays locked.
        if (ALGORITHM_FIELD.equals(propertyName)) {
            String algorithm = (String) model.getValue(ALGORITHM_FIELD);
            // 不限流
            if (algorithm.equals("0")) {
                // With no limiting, range is forced to 0, both window values are cleared and async
                // is set to 0 before the four fields are locked and made optional.
                model.setValue(RANGE_FIELD, "0");
                model.setValue(WINDOW_TIME_FIELD, null);
                model.setValue(WINDOW_TIME_UNIT_FIELD, null);
                model.setValue(IS_ASYNC_FIELD, "0");
                this.getView().setEnable(false, new String[]{RANGE_FIELD, WINDOW_TIME_FIELD, WINDOW_TIME_UNIT_FIELD, IS_ASYNC_FIELD});
                TextEdit textEdit1 = getView().getControl(WINDOW_TIME_FIELD);
                textEdit1.setMustInput(false);
                textEdit1.setDroppable(false);
                FieldEdit textEdit2 = getView().getControl(WINDOW_TIME_UNIT_FIELD);
                textEdit2.setMustInput(false);
                textEdit2.setDroppable(false);
            } else if (algorithm.equals("1") || algorithm.equals("2")) {
                this.getView().setEnable(true, new String[]{RANGE_FIELD, WINDOW_TIME_FIELD, WINDOW_TIME_UNIT_FIELD, IS_ASYNC_FIELD});
                // 异步 && 固定窗 && 集群，窗口设置为均分且不可调节
                Boolean isasync = (Boolean) model.getValue(IS_ASYNC_FIELD);
                String range = (String) model.getValue(RANGE_FIELD);
                if (algorithm != null && algorithm.length() != 0 && range != null && range.length() != 0) {
                    if (isasync && algorithm.equals("1") && range.equals("1")) {
                        this.getView().setEnable(false, new String[]{WINDOW_TIME_FIELD});
                    }
                }
                // Both window fields become required for a real algorithm, the opposite of the
                // optional state set for algorithm 0.
                TextEdit textEdit1 = getView().getControl(WINDOW_TIME_FIELD);
                textEdit1.setMustInput(true);
                textEdit1.setDroppable(true);
                FieldEdit textEdit2 = getView().getControl(WINDOW_TIME_UNIT_FIELD);
                textEdit2.setMustInput(true);
                textEdit2.setDroppable(true);
            }
        }
        if (ALGORITHM_FIELD.equals(propertyName) || RANGE_FIELD.equals(propertyName)) {
            // 算法非不限流，且为集群模式时，可以选择是否异步，其余情况不可
            String algorithm = (String) model.getValue(ALGORITHM_FIELD);
            String range = (String) model.getValue(RANGE_FIELD);
            // This runs last for algorithm and range changes, so it decides whether async is
            // editable. For example, algorithm 2 with range 0 ends with async reset to 0 and
            // locked, even though the block above enabled it.
            if (!algorithm.equals("0") && range.equals("1")) {
                this.getView().setEnable(true, new String[]{IS_ASYNC_FIELD});
            } else {
                model.setValue(IS_ASYNC_FIELD, "0");
                this.getView().setEnable(false, new String[]{IS_ASYNC_FIELD});
            }
        }
        // Limit type 0 makes max count editable and required, and type 1 clears it and locks it.
        // Any other value leaves the field as it was.
        if (LIMIT_TYPE_FIELD.equals(propertyName)) {
            String limittype = (String) model.getValue(LIMIT_TYPE_FIELD);
            if (limittype.equals("0")) {
                this.getView().setEnable(true, new String[]{MAX_COUNT_FIELD});
                TextEdit textEdit = getView().getControl(MAX_COUNT_FIELD);
                textEdit.setMustInput(true);
                textEdit.setDroppable(true);
            } else if (limittype.equals("1")) {
                model.setValue(MAX_COUNT_FIELD, null);
                this.getView().setEnable(false, new String[]{MAX_COUNT_FIELD});
                TextEdit textEdit = getView().getControl(MAX_COUNT_FIELD);
                textEdit.setMustInput(false);
                textEdit.setDroppable(false);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Recomputes control state from the bound record, so the form opens in the state the change
     * handlers would produce for the same values.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 新增和修改时，以下情况置灰禁用
        OperationStatus operateKey = this.getView().getFormShowParameter().getStatus();
        IDataModel model = this.getModel();
        String algorithm = (String) model.getValue(ALGORITHM_FIELD);
        // Unlike propertyChanged, only range is reset here. Window values already on the record
        // stay, but they are locked.
        if (algorithm.equals("0")) {
            model.setValue(RANGE_FIELD, "0");
            this.getView().setEnable(false, new String[]{RANGE_FIELD, WINDOW_TIME_FIELD, WINDOW_TIME_UNIT_FIELD, IS_ASYNC_FIELD});
            TextEdit textEdit1 = getView().getControl(WINDOW_TIME_FIELD);
            textEdit1.setMustInput(false);
            textEdit1.setDroppable(false);
            FieldEdit textEdit2 = getView().getControl(WINDOW_TIME_UNIT_FIELD);
            textEdit2.setMustInput(false);
            textEdit2.setDroppable(false);
        } else if (algorithm.equals("1") || algorithm.equals("2")) {
            this.getView().setEnable(true, new String[]{RANGE_FIELD, WINDOW_TIME_FIELD, WINDOW_TIME_UNIT_FIELD, IS_ASYNC_FIELD});
            TextEdit textEdit1 = getView().getControl(WINDOW_TIME_FIELD);
            textEdit1.setMustInput(true);
            textEdit1.setDroppable(true);
            FieldEdit textEdit2 = getView().getControl(WINDOW_TIME_UNIT_FIELD);
            textEdit2.setMustInput(true);
            textEdit2.setDroppable(true);
        }
        // Range is read after the possible reset above, so an algorithm 0 record always takes the
        // else branch and gets async 0.
        String range = (String) model.getValue(RANGE_FIELD);
        if (!algorithm.equals("0") && range.equals("1")) {
            this.getView().setEnable(true, new String[]{IS_ASYNC_FIELD});
        } else {
            model.setValue(IS_ASYNC_FIELD, "0");
            this.getView().setEnable(false, new String[]{IS_ASYNC_FIELD});
        }
        // This follows the same rule as the limit-type handler, except that max count is not
        // cleared for type 1, so the stored value stays on the record.
        String limittype = (String) model.getValue(LIMIT_TYPE_FIELD);
        if (limittype.equals("0")) {
            this.getView().setEnable(true, new String[]{MAX_COUNT_FIELD});
            TextEdit textEdit = getView().getControl(MAX_COUNT_FIELD);
            textEdit.setMustInput(true);
            textEdit.setDroppable(true);
        } else if (limittype.equals("1")) {
            this.getView().setEnable(false, new String[]{MAX_COUNT_FIELD});
            TextEdit textEdit = getView().getControl(MAX_COUNT_FIELD);
            textEdit.setMustInput(false);
            textEdit.setDroppable(false);
        }
        // operateKey holds the form's show status. Only the EDIT status refreshes the timestamp
        // and restores the restricted unit list.
        if ("EDIT".equals(operateKey.name())) { // 修改
            // 修改时间
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            // The timestamp is set on every open in edit status, before anything is saved.
            model.setValue(UPDATED_FIELD, timestamp);
            // 异步 && 固定窗 && 集群，窗口设置为均分且不可调节
            Boolean isasync = (Boolean) model.getValue(IS_ASYNC_FIELD);
            String range1 = (String) model.getValue(RANGE_FIELD);
            if (algorithm != null && algorithm.length() != 0 && range1 != null && range1.length() != 0) {
                // Unlike propertyChanged, neither the unit value nor the window length is reset
                // here. The stored unit stays, and only the item list is narrowed to minute, hour
                // and day.
                if (isasync && algorithm.equals("1") && range1.equals("1")) {
                    this.getView().setEnable(false, new String[]{WINDOW_TIME_FIELD});
                    List<ComboItem> comboItemList = new ArrayList<>();
                    ComboItem comboItem1 = new ComboItem();
                    comboItem1.setCaption(new LocaleString(ResManager.loadKDString("分", "LimitSceneConfigFormPlugin_time_1", "bos-cbs-plugin")));
                    comboItem1.setValue("1");
                    comboItemList.add(comboItem1);
                    ComboItem comboItem2 = new ComboItem();
                    comboItem2.setCaption(new LocaleString(ResManager.loadKDString("时", "LimitSceneConfigFormPlugin_time_2", "bos-cbs-plugin")));
                    comboItem2.setValue("2");
                    comboItemList.add(comboItem2);
                    ComboItem comboItem3 = new ComboItem();
                    comboItem3.setCaption(new LocaleString(ResManager.loadKDString("天", "LimitSceneConfigFormPlugin_time_3", "bos-cbs-plugin")));
                    comboItem3.setValue("3");
                    comboItemList.add(comboItem3);
                    ComboEdit comboEdit = getControl(WINDOW_TIME_UNIT_FIELD);
                    comboEdit.setComboItems(comboItemList);
                }
            }
        }
    }
}
