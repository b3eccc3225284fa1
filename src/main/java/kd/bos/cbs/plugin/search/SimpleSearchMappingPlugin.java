/*
 * Fills the sync field picker on a quick search mapping form that has no incremental field.
 * Choosing a source entity in propertyChanged, or showing a record in beforeBindData, resolves the
 * entity's metadata by dentityid and hands it to setComboData, which lists its properties as combo
 * items. Only the change path clears the current selection. Saving is blocked when the sync field
 * value splits into more than eleven comma-separated parts.
 */
package kd.bos.cbs.plugin.search;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.impl.ORMUtil;

public class SimpleSearchMappingPlugin extends AbstractFormPlugin {

    private static final String FULLTEXT = "fulltext";
    private static final String REGION = "region";
    private static final String ENTITY_NUMBER = "entitynumber";
    private static final String ENTITY_ID = "dentityid";
    private static final String SYNC_FIELDS = "entityfields";
    private static final String OPERATE_SAVE = "save";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        String propertyName = propertyChangedArgs.getProperty().getName();
        IDataModel model = getModel();
        if (ENTITY_NUMBER.equals(propertyName)) {
            Object value = model.getValue(ENTITY_NUMBER);
            // Clearing the entity returns without touching the picker, so its items and selection
            // stay as they were.
            if (value == null){
                return;
            }
            // cleanCache is true so a selection made for the previous entity is dropped once the
            // new items are set.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityTypeById(((DynamicObject)value).getString(ENTITY_ID));
            setComboData(mainEntityType, true);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel model = getModel();
        Object value = model.getValue(ENTITY_NUMBER);
        if (value == null) {
            return;
        }
        // cleanCache is false here so the saved selection survives when an existing record is
        // shown.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityTypeById(((DynamicObject)value).getString(ENTITY_ID));
        setComboData(mainEntityType, false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = getModel();
        FormOperate form = ((FormOperate)args.getSource());
        String operateKey = form.getOperateKey();
        if (OPERATE_SAVE.equals(operateKey)) {
            String value = (String)model.getValue(SYNC_FIELDS);
            if (value != null) {
                String[] split = value.split(",");
                // With a leading comma, as in ",a,b", split gives an empty first part plus one per
                // field, so length - 1 counts fields; eleven or more cancel the save.
                if (split.length - 1 > 10) {
                    getView().showTipNotification(
                        ResManager.loadKDString("同步字段不能选择超过10个字段。", "DtsMappingPlugin_7", "bos-cbs-plugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * dt is dereferenced without a null check, so callers reach here only with a resolved entity;
     * unlike the full form, basedata and attachment properties are kept and no incremental list is
     * built.
     */
    private void setComboData(MainEntityType dt, boolean cleanCache) {
        MulComboEdit syncMulComboEdit = this.getControl(SYNC_FIELDS);
        DataEntityPropertyCollection ps = dt.getProperties();
        ArrayList<ComboItem> syncItems = new ArrayList<>(8);
        for (IDataEntityProperty dp : ps) {
            String name = dp.getName();
            // ignore fields
            if (name.endsWith("_id") || ORMUtil.isDbIgnoreRefBaseData(dp)) {
                continue;
            }
            ComboItem item;
            if (dp instanceof PKFieldProp) {
                // The primary key gets a fixed localized label, while its property name stays the
                // stored value.
                item = new ComboItem(new LocaleString(ResManager.loadKDString("主键", "SearchMappingPlugin_1", "bos-cbs-plugin", new Object[0])), name);
            } else {
                item = new ComboItem(dp.getDisplayName(), name);
            }
            syncItems.add(item);
        }
        syncMulComboEdit.setComboItems(syncItems);
        if (cleanCache) {
            // The selection is reset only after the new items are in place, so it never names a
            // field of the previous entity.
            getModel().setValue(SYNC_FIELDS, null);
        }
    }

}
