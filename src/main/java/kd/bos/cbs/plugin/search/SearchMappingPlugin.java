/*
 * Drives the field pickers on the quick search configuration form. When the source entity changes,
 * propertyChanged scans the existing configurations for one whose entity maps to the same table
 * and rejects the choice on a match. Otherwise it passes the entity's metadata to setComboData,
 * which rebuilds the multi-select of sync fields and the single-select of incremental fields from
 * that entity's properties. beforeBindData rebuilds the same lists when a record is shown but
 * keeps its selections. beforeDoOperation gates saving on the number of sync fields and, for an
 * enabled record, on the data transfer switches.
 */
package kd.bos.cbs.plugin.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;

public class SearchMappingPlugin extends AbstractFormPlugin {

    private static final String FULLTEXT = "fulltext";
    private static final String REGION = "region";
    private static final String ENTITY_NUMBER = "entitynumber";
    private static final String ENTITY_ID = "dentityid";
    private static final String TABLE_NAME = "tablename";
    private static final String SYNC_FIELDS = "entityfields";
    private static final String TIMING_FIELD = "timingsequence";
    private static final String OPERATE_SAVE = "save";
    /**
     * Entity read in propertyChanged to list every existing quick search configuration and the
     * entity each one covers.
     */
    private static final String ENTITY_NAME = "bos_cbs_qs_config";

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
            // Clearing the entity empties both pickers and their stored selections, since the old
            // field names no longer belong to any chosen entity.
            if (value == null){
                setComboData(null, true);
                return;
            }
            // Table name and id come from the selected entity record; the table name is compared
            // below with getAlias() of each entity that already has a configuration.
            String tableName = ((DynamicObject)value).getString(TABLE_NAME);
            String id = ((DynamicObject)value).getString("id");
            List<String> entityNameList = new ArrayList<>();
            ORM orm = ORM.create();
            // Reads all configuration rows with no filter; column 1 of the select list is
            // entitynumber, the number of the entity that row already covers.
            try (DataSet dataSet = orm.queryDataSet("quick search config",ENTITY_NAME,"id,entitynumber",null,null, -1)) {
                while(dataSet.hasNext()) {
                    Row row = dataSet.next();
                    entityNameList.add((String) row.get(1));
                }
            }
            for (String entityName : entityNameList) {
                // A case-insensitive match, such as T_ABC against t_abc, means another configured
                // entity already uses the same table, so the new choice is refused.
                String t = EntityMetadataCache.getDataEntityType(entityName).getAlias();
                if (tableName.equalsIgnoreCase(t)) {
                    getView().showTipNotification(ResManager.loadKDString("实体[{0}]已经包含当前选择实体[{1}]的表。", "SearchMappingPlugin_2", "bos-cbs-plugin", new Object[]{entityName, id}));
                    // Resetting the field undoes the choice, and the return skips the picker
                    // rebuild so no items are offered for the refused entity.
                    getModel().setValue(ENTITY_NUMBER, null);
                    return;
                }
            }
            // The entity is resolved by its dentityid, and cleanCache is true so selections made
            // for the previously chosen entity are dropped.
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
        // Runs when the form binds data: cleanCache is false so the saved sync and incremental
        // selections stay in place once their item lists exist; with no entity the pickers are
        // left as they are.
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
                // If the value carries a leading comma, as in ",a,b", split returns an empty first
                // part plus one part per field, so length - 1 counts fields and the save is
                // stopped at eleven or more.
                String[] split = value.split(",");
                if (split.length - 1 > 10) {
                    getView().showTipNotification(
                        ResManager.loadKDString("同步字段不能选择超过10个字段。", "DtsMappingPlugin_7", "bos-cbs-plugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            // Unboxing to boolean needs the model to hold a non-null value for enable.
            boolean enable = (Boolean)getModel().getValue("enable");
            if (enable) {
                // 启用时需要MC参数与账套均开启数据传输
                String dtsEnable = System.getProperty("dts.sync.enable");
                // An absent dts.sync.enable property passes this check; only a value other than
                // true, compared case-insensitively, blocks the save.
                if (dtsEnable != null && !"true".equalsIgnoreCase(dtsEnable)) {
                    getView().showTipNotification(
                        ResManager.loadKDString("请先在MC中配置参数dts.sync.enable=true。", "DtsMappingPlugin_5", "bos-cbs-plugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // The account of the current request must also have data transfer switched on; an
                // enabled record is saved only when both checks pass.
                Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
                if (!account.isDtsEnable()) {
                    getView().showTipNotification(
                        ResManager.loadKDString("请先在MC的数据中心开启当前账套的数据传输功能。", "DtsMappingPlugin_4", "bos-cbs-plugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Rebuilds both pickers from the properties of dt; cleanCache decides whether the current
     * selections are reset too, which propertyChanged asks for after a new entity is picked and
     * beforeBindData does not.
     */
    private void setComboData(MainEntityType dt, boolean cleanCache) {
        ComboEdit timingComboEdit = this.getControl(TIMING_FIELD);
        MulComboEdit syncMulComboEdit = this.getControl(SYNC_FIELDS);
        // 清空数据
        if (dt == null) {
            timingComboEdit.setComboItems(Collections.emptyList());
            syncMulComboEdit.setComboItems(Collections.emptyList());
            if (cleanCache) {
                getModel().setValue(SYNC_FIELDS, null);
                getModel().setValue(TIMING_FIELD, null);
            }
            return;
        }
        DataEntityPropertyCollection ps = dt.getProperties();
        ArrayList<ComboItem> timingItems = new ArrayList<>();
        ArrayList<ComboItem> syncItems = new ArrayList<>();
        for (IDataEntityProperty dp : ps) {
            String name = dp.getName();
            // ignore fields
            if (name.endsWith("_id") || ORMUtil.isDbIgnoreRefBaseData(dp)) {
                continue;
            }
            // ignore complex fields
            if (dp instanceof BasedataProp || dp instanceof MulBasedataProp || dp instanceof AttachmentProp) {
                continue;
            }
            ComboItem item;
            if (dp instanceof PKFieldProp) {
                // The primary key gets a fixed localized label instead of its display name; its
                // property name is still the stored value.
                item = new ComboItem(new LocaleString(ResManager.loadKDString("主键", "SearchMappingPlugin_1", "bos-cbs-plugin", new Object[0])), name);
            } else {
                item = new ComboItem(dp.getDisplayName(), name);
            }
            syncItems.add(item);
            // 增量字段
            if (dp instanceof DateTimeProp || dp instanceof BigIntProp || dp instanceof IntegerProp || dp instanceof LongProp || dp instanceof DecimalProp
                    || dp instanceof DateProp) {
                timingItems.add(item);
            }
        }
        syncMulComboEdit.setComboItems(syncItems);
        timingComboEdit.setComboItems(timingItems);
        // Selections are reset only after the new item lists are set, so the model never keeps a
        // field that the new entity lacks.
        if (cleanCache) {
            getModel().setValue(SYNC_FIELDS, null);
            getModel().setValue(TIMING_FIELD, null);
        }
    }
}
