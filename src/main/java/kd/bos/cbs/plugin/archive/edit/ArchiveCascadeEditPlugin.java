/*
 * Form plugin for archive cascade configuration, which links a bill (billset) to a parent bill
 * through a join field chosen in a modal field picker. Choosing the bill fills entity number,
 * number and name and clears the join field. The parent and join field are disabled when the bill
 * already has archive configuration. The parent picker excludes the bill itself, and a chosen
 * parent makes the join field required. Save and save-and-new run ordered checks on duplicates,
 * enabled archive rules of the bill and of the root, the database route and the cascade level.
 */
package kd.bos.cbs.plugin.archive.edit;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveBillConfigUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.query.impl.BaseData;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 归档级联配置编辑插件
 */
public class ArchiveCascadeEditPlugin extends AbstractFormPlugin implements ArchiveConstant, BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Both base-data fields send their F7 events to beforeF7Select in this class; only the
        // parent field is filtered there.
        BasedataEdit billSet = (BasedataEdit) getView().getControl("billset");
        BasedataEdit parent = (BasedataEdit) getView().getControl("parent");
        billSet.addBeforeF7SelectListener(this);
        parent.addBeforeF7SelectListener(this);
        addItemClickListeners("toolbarap");
        // Clicks on joinfield open the field picker instead of editing text directly.
        addClickListeners("joinfield");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control formControl = (Control) evt.getSource();
        String key = formControl.getKey();
        if (Objects.equals("joinfield", key)) {
            showFieldChooseView();
        }
    }

    /**
     * 显示字段选择弹窗
     */
    private void showFieldChooseView() {
        IDataModel model = getModel();
        IFormView view = getView();
        // Both a bill and a parent must be chosen before the picker opens, since the picker lists
        // fields of the bill's entity.
        BaseData billInfo = ArchiveBillConfigUtils.getBaseData(model, "billset");
        if (Objects.isNull(billInfo)) {
            view.showTipNotification(ResManager.loadKDString("请先选择归档单据。", "ArchiveCascadeEditPlugin_0", "bos-cbs-plugin"));
            return;
        }
        BaseData parentBill = ArchiveBillConfigUtils.getBaseData(model, "parent");
        if(Objects.isNull(parentBill)) {
            view.showTipNotification(ResManager.loadKDString("请先选择父单据。", "ArchiveCascadeEditPlugin_1", "bos-cbs-plugin"));
            return;
        }

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_cbs_archi_fields");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // Picker parameters are single selection, the bill's entity number whose fields are
        // listed, and the current joinfield value.
        fsp.getCustomParams().put("ismulti", Boolean.FALSE.toString()); //不支持多选，级联使用
        fsp.getCustomParams().put("entitynumber", billInfo.getNumber());
        fsp.getCustomParams().put("fields", model.getValue("joinfield"));
        fsp.setCaption(ResManager.loadKDString("关联属性", "ArchiveCascadeEditPlugin_2", "bos-cbs-plugin"));
        // The action id joinfield routes the picker's result to closedCallBack.
        fsp.setCloseCallBack(new CloseCallBack(this, "joinfield"));
        getView().showForm(fsp);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IFormView view = getView();
        IDataModel model = getModel();
        String fieldName = e.getProperty().getName();
        if (Objects.equals("billset", fieldName)) {
            // Any change of bill clears the join field first, because the field was picked from
            // the previous bill's entity; when the bill is cleared nothing else is updated.
            BaseData billInfo = ArchiveBillConfigUtils.getBaseData(getModel(), "billset");
            model.setValue("joinfield", null);
            if (Objects.isNull(billInfo)) {
                return;
            }
            model.setValue("entitynumber", billInfo.getNumber());
            model.setValue("number", billInfo.getNumber());
            model.setValue("name", billInfo.getName());

            // 禁用父单据下拉 和 关联属性 按钮：同一个单据，该单据存在归档配置；
            // 禁用父单据下拉 和 关联属性 按钮：归档字段中存在有效配置
            if (ArchiveBillConfigUtils.existsArchiveConfig(billInfo.getNumber())) {
                getView().setEnable(false, "parent");
                getView().setEnable(false, "joinfield");
                model.setValue("parent", null);
            } else {
                // Re-enabling here restores both controls when switching from a bill with archive
                // configuration to one without.
                getView().setEnable(true, "parent");
                getView().setEnable(true, "joinfield");
            }

        } else if (Objects.equals("parent", fieldName)) {
            // parentnumber mirrors the parent's number, or becomes null when the parent is
            // cleared.
            BaseData parent = ArchiveBillConfigUtils.getBaseData(model, "parent");
            if (Objects.isNull(parent)) {
                model.setValue("parentnumber", null);
            } else {
                model.setValue("parentnumber", parent.getNumber());
            }

            //如果父单据不为空，关联属性变成必录项
            TextEdit joinField = (TextEdit) view.getControl("joinfield");
            // The join field is required exactly when a parent exists; clearing the parent makes
            // it optional again.
            joinField.setMustInput(Objects.nonNull(parent));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        IDataModel model = getModel();
        String actionId = closedCallBackEvent.getActionId();
        Object retData = closedCallBackEvent.getReturnData();
        // A null return means the picker closed without a selection, so the current joinfield
        // value is kept.
        if(retData == null) {
            return ;
        }
        if ("joinfield".equals(actionId)) {
            model.setValue("joinfield",retData);
        }
    }

    /**
     * 判断单据是否已重复
     *
     * @param entityNumber 单据实体标识
     */
    private boolean isDuplicate(String entityNumber) {
        QFilter qFilter = new QFilter("entitynumber", "=", entityNumber);
        // Any other cascade record with this entity number counts as a duplicate; the record being
        // saved is not a duplicate of itself.
        Object id = getModel().getDataEntity().getPkValue();
        // Only ids of matching cascade records are loaded. For example, with stored records 5 and
        // 7 for the same entity, editing record 5 still finds 7 and returns true; a new record
        // matches every stored one.
        DynamicObject[] objects = BusinessDataServiceHelper.load("bos_cbs_archi_cascade", "id", new QFilter[]{qFilter});
        return Arrays.stream(objects).anyMatch(object -> !Objects.equals(object.getPkValue(), id));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Both the close-time change check and the dirty flag are turned off, so the form closes
        // without asking to save.
        e.setCheckDataChange(false);
        getModel().setDataChanged(false);
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        IFormView view = getView();
        String fieldName = e.getProperty().getName();
        //只能添加非自己的单据
        if (Objects.equals(fieldName, "parent")) {
            // The parent list opens only after a bill is chosen, and it then excludes the bill's
            // own number so a bill cannot be its own parent.
            BaseData billInfo = ArchiveBillConfigUtils.getBaseData(getModel(), "billset");
            if (billInfo == null) {
                view.showTipNotification(ResManager.loadKDString("请先选择归档单据。", "ArchiveCascadeEditPlugin_0", "bos-cbs-plugin"));
                e.setCancel(true);
                return;
            }
            String entityNumber = billInfo.getNumber();
            e.addCustomQFilter(new QFilter("number", "!=", entityNumber));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        BaseData billInfo = ArchiveBillConfigUtils.getBaseData(getModel(), "billset");
        BaseData parentBill = ArchiveBillConfigUtils.getBaseData(getModel(), "parent");

        // Once a bill is bound it cannot be changed on this form.
        if(Objects.nonNull(billInfo)) {
            getView().setEnable(false,"billset");

            // 禁用父单据下拉 和 关联属性 按钮：同一个单据，该单据存在归档配置；
            //禁用父单据下拉 和 关联属性 按钮：归档字段中存在有效配置
            if (ArchiveBillConfigUtils.existsArchiveConfig(billInfo.getNumber())
            || existsAndEnableRootBillArchiveConfig()) {
                // Here the lock also applies when the root reached from the parent has an enabled
                // archive rule.
                getView().setEnable(false, "parent");
                getView().setEnable(false, "joinfield");
            }
        } else {
            getView().setEnable(true, "billset");
            getView().setEnable(true, "parent");
            getView().setEnable(true, "joinfield");
        }

        // For a loaded record with a parent, this restores the required mark and parentnumber that
        // propertyChanged sets when a parent is picked.
        if(Objects.nonNull(parentBill)) {
            TextEdit joinField = (TextEdit) getView().getControl("joinfield");
            joinField.setMustInput(true);
            getModel().setValue("parentnumber", parentBill.getNumber());
        }
    }

    /**
     * 根父单据是否开启了归档配置
     */
    private boolean existsAndEnableRootBillArchiveConfig() {
        // Without a parent there is no chain, so the result is false; otherwise the parent's id
        // leads to the root cascade bill, whose number is checked for an enabled archive rule.
        BaseData parentBill = ArchiveBillConfigUtils.getBaseData(getModel(), "parent");
        if(Objects.isNull(parentBill)) {
            return false;
        }
        Long parentPkValue = (Long) parentBill.getId();
        DynamicObject rootBill = ArchiveBillConfigUtils.getCascadeRootBill(parentPkValue);
        String entityNumber = rootBill.getString("number");
        return ArchiveBillConfigUtils.existsAndEnableArchiveConfig(entityNumber);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IFormView view = getView();
        // Each failed check shows a tip, cancels the operation and stops. A missing bill, or a
        // missing parent after the bill checks pass, ends the checks and allows the save.
        if("save".equalsIgnoreCase(operateKey) || "saveandnew".equalsIgnoreCase(operateKey)) {

            //单据存在已存在级联配置，不允许重复添加
            BaseData billInfo = ArchiveBillConfigUtils.getBaseData(getModel(), "billset");
            if (Objects.isNull(billInfo)) {
                return;
            }
            String entityNumber = billInfo.getNumber();
            if (isDuplicate(entityNumber)) {
                view.showTipNotification(
                        ResManager.loadKDString("单据[%s]已存在级联配置，请不要重复添加。",
                                "ArchiveCascadeEditPlugin_3", "bos-cbs-plugin",
                                entityNumber)
                );
                args.setCancel(true);
                return;
            }

            //单据已启用归档配置时，不允许添加级联配置
            if(ArchiveBillConfigUtils.existsAndEnableArchiveConfig(entityNumber)){
                view.showTipNotification(
                        ResManager.loadKDString("单据[%s]已配置启用归档规则，请先禁用该单据的归档规则再添加级联配置。",
                                "ArchiveCascadeEditPlugin_4", "bos-cbs-plugin",
                                entityNumber)
                );
                args.setCancel(true);
                return;
            }

            BaseData parentData = ArchiveBillConfigUtils.getBaseData(getModel(), "parent");
            if (Objects.isNull(parentData)) {
                return;
            }
            String parentNumber = parentData.getNumber();
            //判断父单据与子单据是否在同一个应用库
            String parentRouteKey = ORM.create().getDataEntityType(parentNumber).getDBRouteKey();
            String routeKey = ORM.create().getDataEntityType(entityNumber).getDBRouteKey();
            if (!Objects.equals(parentRouteKey, routeKey)) {
                view.showTipNotification(ResManager.loadKDString("归档单据和父单据需要在同一个应用库下。",
                        "ArchiveCascadeEditPlugin_7", "bos-cbs-plugin"));
                args.setCancel(true);
                return;
            }

            //根据父单据，找到根单据，禁止根单据配置归档
            DynamicObject rootBill = ArchiveBillConfigUtils.getCascadeRootBill((Long) parentData.getId());
            String rootEntityNumber = rootBill.getString("entitynumber");
            if(ArchiveBillConfigUtils.existsAndEnableArchiveConfig(rootEntityNumber)){
                view.showTipNotification(
                        ResManager.loadKDString("根单据[%s]已配置启用归档规则，请先禁用根单据的归档规则。",
                                "ArchiveCascadeEditPlugin_5", "bos-cbs-plugin",
                                rootEntityNumber)
                );
                args.setCancel(true);
                return;
            }
            // level is read from the model as an int; 3 or less passes and 4 or more cancels.
            if((int)getModel().getValue("level") > 3){
                view.showTipNotification(ResManager.loadKDString("当前系统限制最多级联三级。",
                        "ArchiveCascadeEditPlugin_6", "bos-cbs-plugin", parentNumber));
                args.setCancel(true);
            }
        }
    }

}
