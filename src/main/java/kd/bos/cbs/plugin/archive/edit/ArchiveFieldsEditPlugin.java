/*
 * Builds a grid of an entity's choosable fields, keeps a single tick when the caller did not ask
 * for several, and on OK hands the ticked field keys back to the parent form. The show parameters
 * entitynumber, is_only_date, fields and ismulti steer the run. afterCreateNewData fills the rows,
 * propertyChanged keeps ticks exclusive, and click returns the keys joined by commas and closes
 * the form.
 */
package kd.bos.cbs.plugin.archive.edit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.cbs.plugin.archive.common.util.ArchiveFormUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 归档字段选择界面：列出实体可选的字段，勾选后以逗号分隔的字段标识返回
 */
public class ArchiveFieldsEditPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Only btnok is registered, so click reacts to no other control.
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String entityNumber = getView().getFormShowParameter().getCustomParam("entitynumber");
        boolean onlyDate = Boolean.parseBoolean(getView().getFormShowParameter().getCustomParam("is_only_date"));
        Object fields = getView().getFormShowParameter().getCustomParam("fields");
        // Previously chosen keys arrive comma separated, e.g. "a,b" gives [a, b]. Keys are
        // compared exactly, so "a, b" would not match b. Without a fields parameter no row starts
        // ticked.
        List<String> chosen = fields == null ? new ArrayList<>() : Arrays.asList(fields.toString().split(","));
        IDataModel model = getModel();
        // The rows and their initial ticks are set between beginInit and endInit, so loading them
        // is initialization and not a user edit.
        model.beginInit();
        for (IDataEntityProperty dp : ArchiveFormUtils.getEntityPropertiesForChoose(entityNumber, false)) {
            // 时间属性只能选择日期字段
            if (onlyDate && !(dp instanceof DateTimeProp)) {
                continue;
            }
            int row = model.createNewEntryRow("entryentity");
            model.setValue("fieldnumber", dp.getName(), row);
            model.setValue("fieldname", dp.getDisplayName().getLocaleValue(), row);
            // A row starts ticked only if its property name is among the passed keys.
            model.setValue("fieldchoose", chosen.contains(dp.getName()), row);
        }
        model.endInit();
    }

    /**
     * Returns at once unless fieldchoose was set to true and ismulti is not true. Only the first
     * entry of the change set is looked at.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 不支持多选时，勾选一行即取消其他行
        if (!"fieldchoose".equals(e.getProperty().getName()) || !Boolean.TRUE.equals(e.getChangeSet()[0].getNewValue())
                || Boolean.parseBoolean(getView().getFormShowParameter().getCustomParam("ismulti"))) {
            return;
        }
        int chosenRow = e.getChangeSet()[0].getRowIndex();
        // Unticking the other rows sets them to false, so the handler runs again for each but
        // returns early. The unticking does not cascade.
        for (int row = 0; row < getModel().getEntryRowCount("entryentity"); row++) {
            if (row != chosenRow) {
                getModel().setValue("fieldchoose", false, row);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        if (Objects.equals("btnok", ((Control) evt.getSource()).getKey())) {
            List<String> keys = new ArrayList<>();
            for (DynamicObject row : getModel().getEntryEntity("entryentity")) {
                if (row.getBoolean("fieldchoose")) {
                    keys.add(row.getString("fieldnumber"));
                }
            }
            // Keys follow grid order, e.g. rows a and c ticked give "a,c". With nothing ticked the
            // parent receives an empty string.
            getView().returnDataToParent(String.join(",", keys));
            getView().close();
        }
    }
}
