/*
 * Edits a sync rule tied to one entity (billset), a target connection type, and a filter condition
 * stored as JSON keyed by filter type ("bill" or "custom"). New records are fixed to movingtype
 * "2" and get both drop-downs filled. Loaded records refill the drop-downs and rebuild the
 * readable condition text. Clicking the condition field opens a modal condition form, whose JSON
 * result returns through closedCallBack and is stored with a description. Disable and delete are
 * refused while a dispatch task runs the config, enable needs a saved record, save checks
 * log-entity conditions, and each finished operation is logged with the number and condition text.
 */
package kd.bos.cbs.plugin.archive.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.archive.ArchiveManager;
import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.sync.spi.connection.ConnectionTypeFactory;
import kd.bos.archive.task.service.elasticsearch.LogEntityQFilterUtil;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveFormUtils;
import kd.bos.cbs.plugin.archive.common.util.ArchiveOperateLog;
import kd.bos.cbs.plugin.archive.common.util.ConditionParseUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 归档同步表单插件
 */
public class ArchiveSyncEditPlugin extends AbstractFormPlugin implements ArchiveConstant {


    /**
     * Registering conditiondesc for clicks is what lets click() open the condition form.
     */
    @Override
    public void registerListener(EventObject e) {
        // tbmain
        this.addItemClickListeners("tbmain");
        // query condition
        this.addClickListeners("conditiondesc");
    }

    /**
     * init true skips re-setting the combo values, since a new record has no chosen value to keep.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // moving type is sync
        this.getModel().setValue("movingtype", "2");
        this.setTargetTypeCombo(true);
        this.setFilterType(true);
    }

    @Override
    public void beforeBindData(EventObject e){
        // Combo items are rebuilt on every bind, with init false so the loaded values are applied
        // again.
        this.setTargetTypeCombo(false);
        this.setFilterType(false);
        // bindData
        DynamicObject entityNumber = (DynamicObject)this.getModel().getDataEntity().get("billset");
        if (null != entityNumber) {
            String number = entityNumber.getString("number");

            DynamicObject dataEntity = this.getModel().getDataEntity();
            String filterType = dataEntity.getString("filtertype");
            String condition = dataEntity.getString("condition");
            // The condition is JSON keyed by filter type, e.g. {"bill":"..."}. With filtertype
            // "bill", the text under that key is parsed against the entity number, and its QFilter
            // text becomes conditiondesc. A "custom" condition gets no rebuilt description here.
            JSONObject jsonObject = JSONObject.parseObject(condition);
            // only bill
            if ("bill".equalsIgnoreCase(filterType) && null != jsonObject){
                QFilter qFilter = ConditionParseUtil.parse2QFilter(number, jsonObject.getString(filterType));
                this.getModel().setValue("conditiondesc", qFilter.toString());
            }
        }

    }

    @Override
    public void click(EventObject evt){
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        IFormView view = this.getView();
        if ("conditiondesc".equals(key)) {
            Map<String, String> entityInfoInMap = getSelectedEntityInfoInMap();
            // An empty map means no billset has been chosen yet.
            if (entityInfoInMap.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("请先选择同步实体。",
                        "ArchiveCleanEditPlugin_6", "bos-cbs-plugin",
                        new Object[0]));
                return;
            }
            String filterType = (String) this.getModel().getValue("filtertype");
            if (StringUtils.isEmpty(filterType)) {
                view.showTipNotification(ResManager.loadKDString("请先选择条件类型。",
                        "ArchiveCleanEditPlugin_1", "bos-cbs-plugin",
                        new Object[0]));
                return;
            }

            // The condition form receives the entity's number and name, the stored condition JSON
            // and the filter type. The callback id "CONDITION_FORM_CALL_BACK" routes its result to
            // closedCallBack.
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("bos_cbs_archi_condition");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCaption(ResManager.loadKDString("同步条件", "ArchiveCleanEditPlugin_7",
                    "bos-cbs-plugin", new Object[0]));
            fsp.getCustomParams().put("conditionParams", entityInfoInMap);
            fsp.getCustomParams().put("condition", this.getModel().getValue("condition"));
            fsp.getCustomParams().put("filtertype", this.getModel().getValue("filtertype"));
            fsp.setCloseCallBack(new CloseCallBack(this, "CONDITION_FORM_CALL_BACK"));
            view.showForm(fsp);
        }
    }


    /**
     * Returns an empty map when no entity is chosen. Otherwise it returns the entity's number and
     * localized name, read through the referenced type's number and name properties instead of
     * fixed field names.
     */
    private Map<String,String> getSelectedEntityInfoInMap() {
        Map<String, String> ret = new HashMap<>(2);
        DynamicObject curBill = (DynamicObject)this.getModel().getValue("billset");

        if (curBill != null) {
            RefEntityType rdType = (RefEntityType)curBill.getDataEntityType();
            ret.put("number", (String) curBill.get(rdType.getNumberProperty()));
            ret.put("name", ((ILocaleString)curBill.get(rdType.getNameProperty())).getLocaleValue());
        }
        return ret;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        IDataModel model = this.getModel();
        // A new entity copies its number into number and entitynumber and its name into name. It
        // also clears the condition and its description, because a stored condition was parsed
        // against the previous entity's number. Clearing the entity returns early and keeps the
        // old values.
        if ("billset".equals(property)) {
            DynamicObject archiveBillSet = (DynamicObject)model.getDataEntity().get("billset");
            if (archiveBillSet == null) {
                return;
            }
            String number = archiveBillSet.getString("number");
            String name = archiveBillSet.getString("name");
            model.setValue("number", number);
            model.setValue("entitynumber", number);
            model.setValue("name", name);
            model.setValue("condition", null);
            model.setValue("conditiondesc", null);
            // movingtype===2
            model.setValue("movingtype", "2");
        }
    }


    /**
     * 设置目标类型下拉框
     */
    private void setTargetTypeCombo(boolean init) {
        // Keys from ConnectionTypeFactory.getAll become the stored values, and its values become
        // the captions.
        ComboEdit comboEdit= (ComboEdit) this.getControl("target_type");
        Map<String,String> map= ConnectionTypeFactory.getAll();
        List<ComboItem> data=new ArrayList(map.size());
        for (Map.Entry<String,String> item : map.entrySet()){
            data.add(new ComboItem(new LocaleString(item.getValue()), item.getKey()));
        }

        comboEdit.setComboItems(data);
        // Replacing the items does not touch the model, so when an existing record is bound, its
        // current value is set again so the combo shows it.
        if (!init) {
            IDataModel model = this.getModel();
            Object value = model.getValue("target_type");
            model.setValue("target_type", value);
        }
    }

    /**
     * 设置条件类型下拉框
     */
    private void setFilterType(boolean init) {
        ComboEdit comboEdit= (ComboEdit) this.getControl("filtertype");
        // Just the two filter types "bill" and "custom" are offered; these keys are the ones the
        // condition JSON is keyed by.
        List<ComboItem> comboItems = new ArrayList<>(8);

        // bill
        ComboItem bill = new ComboItem(new LocaleString(
                ResManager.loadKDString("单据", "ArchiveCleanEditPlugin_4",
                        "bos-cbs-plugin", new Object[0])), "bill");
        // custom
        ComboItem custom = new ComboItem(new LocaleString(
                ResManager.loadKDString("自定义", "ArchiveCleanEditPlugin_5",
                        "bos-cbs-plugin", new Object[0])), "custom");

        comboItems.add(bill);
        comboItems.add(custom);

        comboEdit.setComboItems(comboItems);
        if (!init) {
            IDataModel model = this.getModel();
            Object value = model.getValue("filtertype");
            model.setValue("filtertype", value);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        IDataModel model = this.getModel();
        String actionId = closedCallBackEvent.getActionId();
        String retData = (String)closedCallBackEvent.getReturnData();
        // Null return data leaves the condition and its description unchanged.
        if (retData == null) {
            return;
        }
        switch(actionId) {
            // 条件窗口类型
            case "CONDITION_FORM_CALL_BACK":
                // filter type
                String filterType = (String) model.getValue("filtertype");
                // out condition
                JSONObject jsonObject = JSONObject.parseObject(retData);
                // not empty
                if (!jsonObject.isEmpty()) {
                    // A non-null "custom" entry wins whatever filter type is selected; otherwise
                    // the entry under the current filter type is parsed. Example: filtertype
                    // "bill" and a return of {"bill":"c"} give conditiondesc =
                    // parse2QFilter(number, "c").toString(), and condition becomes the whole
                    // returned JSON.
                    if (jsonObject.getString("custom") != null) {
                        // custom
                        model.setValue("conditiondesc", "customClass:" + jsonObject.getString("custom"));
                    } else {
                        String condition = jsonObject.getString(filterType);
                        // An empty entry clears the stored condition but returns before
                        // conditiondesc is touched, so the previous description stays on screen.
                        if (StringUtils.isEmpty(condition)) {
                            this.getView().showTipNotification(ResManager.loadKDString("未设置条件或条件值，请重新配置清除条件。",
                                    "ArchiveCleanEditPlugin_2",
                                    "bos-cbs-plugin", new Object[0]));
                            model.setValue("condition", null);
                            return;
                        }
                        QFilter qFilter = ConditionParseUtil.parse2QFilter((String) model.getValue("number"), condition);

                        model.setValue("conditiondesc", qFilter.toString());
                    }
                    // The whole returned JSON is stored, not just the chosen entry, so
                    // beforeBindData, save and the log can later pick the entry by filter type.
                    model.setValue("condition", retData);
                }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e){
        FormOperate op = (FormOperate)e.getSource();
        String operateKey = op.getOperateKey();

        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // checkConfigEnd returning false means a dispatch task is still running this config, so
        // disable and delete are cancelled.
        if ("disable".equals(operateKey) || "delete".equals(operateKey)) {
            Long id = (Long)(model.getDataEntity().getPkValue());
            if (!ArchiveManager.get().checkConfigEnd(id)) {
                view.showTipNotification(ResManager.loadKDString("调度任务正在运行该配置，不允许操作。",
                        "ArchiveConfigEditPlugin_5",
                        "bos-cbs-plugin", new Object[0]));
                e.setCancel(true);
            }
            // enable
        } else if ("enable".equals(operateKey)) {
            // Enable proceeds only once a record with this pk exists in bos_cbs_archi_config, that
            // is, after it has been saved.
            if (!ORM.create().exists("bos_cbs_archi_config", model.getDataEntity().getPkValue())) {
                view.showTipNotification(ResManager.loadKDString("请先保存配置。",
                        "ArchiveConfigEditPlugin_6",
                        "bos-cbs-plugin", new Object[0]));
                e.setCancel(true);
            }
        } else if ("save".equals(operateKey)) {
            // validate log entity query field
            DynamicObject entityNumber = (DynamicObject)model.getDataEntity().get("billset");
            // An empty billset is left to the form's required-field rules.
            if (entityNumber == null) {
                return;
            }
            String number = entityNumber.getString("number");
            // Only log entities get this check; other entities save with any condition or none.
            if (ArchiveService.isLogEntity(number)) {
                // judge query validity
                String condition = (String) model.getValue("condition");
                String filterType = (String) model.getValue("filtertype");
                // A null condition string fails the rule check; a missing key is not handled here.
                JSONObject jsonObject = JSONObject.parseObject(condition);
                QFilter qFilter = jsonObject == null ? null
                        : ConditionParseUtil.parse2QFilter(number, jsonObject.getString(filterType));
                // A missing condition (null QFilter) and one rejected by
                // LogEntityQFilterUtil.verify both cancel the save with the same tip.
                if (qFilter == null || !LogEntityQFilterUtil.verify(qFilter)) {
                    view.showTipNotification(ResManager.loadKDString("日志表单归档规则校验失败，需根据操作时间按区间归档，如" +
                                    "opdate<=截止时间或开始时间<opdate<截止时间等。",
                            "ArchiveConfigEditPlugin_18",
                            "bos-cbs-plugin", new Object[0]));
                    e.setCancel(true);
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Marks the model as unchanged, so pending edits are not treated as unsaved changes while
        // the form closes.
        this.getModel().setDataChanged(false);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        IDataModel model = this.getModel();
        String number = (String)model.getValue("number");
        String condition = (String)model.getValue("condition");
        HashMap<String,String> map = ArchiveFormUtils.parseCondition(condition);
        String filterType = (String)model.getValue("filtertype");
        // The condition value is the JSON entry for the current filter type, so it is null when no
        // condition, or none of that type, is stored.
        String conditionValue = map != null ? map.get(filterType) : null;
        // 实体或条件值为空时条件值为number，自定义条件为customClass:XXXX
        String value = (model.getValue("billset")!=null && conditionValue != null) ? (
                "custom".equals(filterType) ? "customClass:" + conditionValue:
                        ConditionParseUtil.parse2QFilter((String)model.getValue
                                ("number"),conditionValue).toString()) : (String)model.getValue("number");
        // The log shows the number and the condition text: "customClass:<value>" for custom, the
        // parsed QFilter for bill, and the number when no entity or condition is chosen.
        String opDesc = "CleanNumber:" + number + "\nCleanCondition:" + value;
        // The log is written after every operation key, not only save, labelled with the entity
        // type's name and localized display name.
        ArchiveOperateLog.insertOperateLog(afterDoOperationEventArgs, this.getModel().getDataEntityType().getName(), this.getModel().getDataEntityType().getDisplayName().getLocaleValue(), opDesc, this.getView(),false);
    }

}
