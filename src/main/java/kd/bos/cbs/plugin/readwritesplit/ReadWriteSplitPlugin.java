/*
 * Drives the edit form for one read/write split scene entry. On binding, it hides the entity
 * picker and copies any group passed by the opener into the model. Choosing a scene switches the
 * form between a typed form code (custom scene) and an entity picker (other scenes), and clears
 * earlier values. Picking an entity fills in the code, name and group and locks group. Before the
 * picker opens, its list is narrowed by model type to suit the chosen scene.
 */
package kd.bos.cbs.plugin.readwritesplit;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;

/**
 * 读写分离配置插件
 */
public class ReadWriteSplitPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static final String PROP_SCENES = "scenes";
    private static final String PROP_BILLNO = "billno";
    private static final String PROP_NAME = "name";
    private static final String PROP_ENTITY_NO = "entity_no";

    /**
     * Serves both as the model field name and as the key of the custom parameter read from the
     * show parameter.
     */
    private static final String PROP_GROUP = "group";

    @Override
    public void beforeBindData(EventObject e) {
        // The picker stays hidden until a non-custom scene is chosen in propertyChanged.
        this.getView().setVisible(false, new String[]{PROP_ENTITY_NO});

        BillView billView = (BillView) e.getSource();
        FormShowParameter parameter = billView.getFormShowParameter();

        // The group is only set when the opener passed one; otherwise the model keeps its existing
        // value.
        String group = (String) parameter.getCustomParam(PROP_GROUP);
        if (group != null) {
            getModel().setValue(PROP_GROUP, group);
        }

        super.beforeBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // This registration is what makes beforeF7Select below run when the entity_no picker
        // opens.
        BasedataEdit ctl = getControl(PROP_ENTITY_NO);
        ctl.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        if (e.getChangeSet() == null || e.getChangeSet().length == 0) {
            return;
        }

        final IFormView view = this.getView();
        final IDataModel model = this.getModel();
        // Only the first changed row is read, which fits the single-valued header fields handled
        // here.
        ChangeData changeData = e.getChangeSet()[0];

        if (PROP_SCENES.equals(e.getProperty().getName())) {
            String newValue = (String) changeData.getNewValue();

            // Example: scene "custom" shows billno and hides entity_no, while "report" or
            // "billlist" does the reverse.
            boolean visit = false;
            if (ReadWriteScenesEnum.CUSTOM.getValue().equals(newValue)) {
                // 自定义场景，填写界面编码
                visit = true;
            }
            // 如果是自定义场景，查询编辑框隐藏，表单编码显示，否则反之
            view.setVisible(visit, new String[]{PROP_BILLNO});
            view.setVisible(!visit, new String[]{PROP_ENTITY_NO});

            // 清空
            model.setValue(PROP_BILLNO, null);
            // Clearing these stops a code, name or entity picked under the old scene from staying
            // under the new one.
            model.setValue(PROP_NAME, null);
            model.setValue(PROP_ENTITY_NO, null);

            // Group is unlocked again because picking an entity locks it further down.
            view.setEnable(true, new String[]{PROP_GROUP});
        } else if (PROP_ENTITY_NO.equals(e.getProperty().getName())) {
            // Clearing the picker, including the clear done on a scene change, leaves the other
            // fields as they are.
            if (changeData.getNewValue() == null) {
                return;
            }

            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            // The entity's number is stored lowercased as the form code, and its name is stored in
            // localized form.
            model.setValue(PROP_BILLNO, newValue.getString("number").toLowerCase(Locale.getDefault()));
            model.setValue(PROP_NAME, newValue.getLocaleString("name"));
            // Group takes the picked entity's bizappid id and is then locked, so it stays tied to
            // that entity.
            model.setValue(PROP_GROUP, newValue.getString("bizappid.id"));

            view.setEnable(false, new String[]{PROP_GROUP});
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // This plugin only registers on entity_no, but the name check keeps other pickers
        // unaffected.
        if (!beforeF7SelectEvent.getProperty().getName().equals(PROP_ENTITY_NO)) {
            return;
        }

        Object scenesObj = getModel().getValue(PROP_SCENES);
        if (scenesObj == null) {
            return;
        }

        String scenes = (String) scenesObj;

        // fromValue lowercases the code; an unrecognized code gives null and falls into the
        // refusal branch along with CUSTOM.
        ReadWriteScenesEnum scenesEnum = ReadWriteScenesEnum.fromValue(scenes);

        QFilter filter = null;
        if (scenesEnum == ReadWriteScenesEnum.BILL_LIST) {
            // 单据列表，可以选择单据和基础资料
            filter = new QFilter("modeltype","in", Lists.newArrayList("BillFormModel","BaseFormModel"));
        } else if (scenesEnum == ReadWriteScenesEnum.REPORT) {
            // 报表只能选择报表
            filter = new QFilter("modeltype","=", "ReportFormModel");
        } else {
            // 目前暂不支持
            this.getView().showTipNotification(
                    ResManager.loadKDString(
                    "读写分离配置目前仅支持对：单据，基础资料，报表 进行配置。",
                    "ReadWriteAllowTypes", "bos-cbs-plugin"));

            // Cancelling stops the picker from opening; filter stays null, so no filter is added
            // below.
            beforeF7SelectEvent.setCancel(true);
        }

        // The filter is added to any custom filters already on the event, narrowing the selectable
        // entities by modeltype.
        if (filter != null) {
            beforeF7SelectEvent.getCustomQFilters().add(filter);
        }
    }
}
