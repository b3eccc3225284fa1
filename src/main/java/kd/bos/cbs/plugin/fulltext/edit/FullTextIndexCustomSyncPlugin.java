/*
 * Form plugin for a full-text index sync configuration bill that, once an entity is chosen in the
 * "entityname" field, fills its table name and display name and builds one "entryentity" row for
 * each text or primary-key property of that entity. Choosing a new entity clears the earlier
 * settings, puts the entity name in "indexname" and pre-ticks default fields. Opening an existing
 * bill in edit status rebuilds the rows but keeps the rows saved before for properties that still
 * qualify. Row building, replacement with earlier rows and cell locking run in that fixed order.
 * Saving in edit status drops cached configuration for the saved record.
 */
package kd.bos.cbs.plugin.fulltext.edit;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.fulltext.common.FullTextIndexCustomSyncCommon;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;

public class FullTextIndexCustomSyncPlugin extends AbstractBillPlugIn {

    private static Log logger = LogFactory.getLog(FullTextIndexCustomSyncPlugin.class);

    /**
     * Only edit status rebuilds the grid here; the earlier rows are passed in so saved per-field
     * settings survive, and no default fields are ticked because the flag is false.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        BaseView v = (BaseView)e.getSource();

        IDataModel dataModel = this.getModel();

        // 编辑态的根据选定的实体加载细节信息表格，这里的表格与新增态的加载逻辑不一样
        if (v.getFormShowParameter().getStatus().getValue() == OperationStatus.EDIT.getValue()) {
            // The selected entity object carries the metadata id under "dentityid", which
            // getEntityMainEntityType resolves; a null selection or unknown id leaves the form as
            // bound.
            DynamicObject e1EntityDY = (DynamicObject)dataModel.getValue("entityname");
            if (e1EntityDY != null) {
                MainEntityType mainEntityType = this.getEntityMainEntityType(e1EntityDY);
                if (mainEntityType != null) {
                    // 当前数据的表格行 DO 集合
                    DynamicObjectCollection entryDynamicObjects = dataModel.getEntryEntity("entryentity");
                    // 填充字段信息
                    this.fillDisplayField(dataModel, mainEntityType);
                    // 构造细节表格行
                    this.constructEntryRows(mainEntityType, entryDynamicObjects, false);
                }
            }
        }
    }

    // 实体产生变化时
    public void propertyChanged(PropertyChangedArgs propertychangedargs) {
        // 实体变化的消息，进行相关的逻辑处理
        if (propertychangedargs.getProperty().getName().equalsIgnoreCase("entityname")) {
            IDataModel dataModel = this.getModel();
            DynamicObject entityNameDO = (DynamicObject)dataModel.getValue("entityname");
            if (entityNameDO != null) {
                // Runs only when the changed property is "entityname", which the check above
                // compares without regard to case; a cleared selection leaves all fields
                // untouched.
                MainEntityType mainEntityType = this.getEntityMainEntityType(entityNameDO);// 主数据对象
                // 不为空则需要重新构建
                if (mainEntityType != null) {
                    // 清除之前有的值
                    this.clearPrvValue();
                    // 填充字段信息
                    this.fillDisplayField(dataModel, mainEntityType);
                    // 默认填充一些字段值
                    this.fillDefaultField(dataModel, mainEntityType);
                    // 填充表格
                    this.constructEntryRows(mainEntityType, null, true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operationKey = afterDoOperationEventArgs.getOperateKey();
        if (operationKey.equals("save") && OperationStatus.EDIT.getValue() == this.getView().getFormShowParameter().getStatus().getValue()) {
            // Only the first successfully saved primary key is used for cache removal; an empty
            // list skips it.
            List<Object> pkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
            // 根据保存成功的主键移除缓存中的配置信息
            if (!pkIds.isEmpty()) {
                FullTextIndexCustomSyncCommon.removeCacheByEntityName(pkIds.get(0));
            }
        }
    }

    /**
     * 填充实体相关的一些显示信息
     */
    private void fillDisplayField(IDataModel dataModel, MainEntityType mainEntityType) {
        // Starts empty so that a reflection failure, or a null table name whose toUpperCase
        // throws, still writes "" to "tablename" instead of aborting.
        String tableName = "";
        try {
            tableName = getTableName(mainEntityType).toUpperCase();
        } catch (Exception exception) {
            logger.error("FullTextIndexCustomSyncPlugin#getTableName", exception);
        }
        dataModel.setValue("tablename", tableName);// 表名
        dataModel.setValue("entitydisplayname", mainEntityType.getDisplayName());// 实体显示名称
    }

    /**
     * 根据实体信息填充默认至其他数据字段中
     */
    private void fillDefaultField(IDataModel dataModel, MainEntityType mainEntityType) {
        // 索引名称默认为实体的名称
        dataModel.setValue("indexname", mainEntityType.getName());
    }

    /**
     * 清理之前填充的数据
     */
    private void clearPrvValue() {
        // Resets the settings that belonged to the previous entity before new defaults are
        // written; "isenable" goes back to false and the whole grid is emptied.
        IDataModel dataModel = this.getModel();
        // indexname、filtername、filtervalue、indextype、isenable属性填空
        dataModel.setValue("indexname", "");
        dataModel.setValue("filtername", "");
        dataModel.setValue("filtervalue", "");
        dataModel.setValue("indextype", "");
        dataModel.setValue("isenable", Boolean.FALSE);

        // 之前表格的数据情况
        this.clearPrvRows(dataModel);
    }

    /**
     * 清理之前有的行
     */
    private void clearPrvRows(IDataModel dataModel) {

        // 表格清理
        dataModel.deleteEntryData("entryentity");

    }

    /**
     * 获取表名
     */
    private String getTableName(MainEntityType mainEntityType) throws Exception{

        // Reads the private "_tableName" field declared on DynamicObjectType through reflection,
        // so the result depends on that field name existing; any failure propagates to
        // fillDisplayField.
        Field field = DynamicObjectType.class.getDeclaredField("_tableName");

        this.setFieldAccessible(field);

        return (String)field.get(mainEntityType);
    }

    private void setFieldAccessible(Field field) {
        // Makes the private field readable so that the following Field.get call does not throw
        // IllegalAccessException.
        AccessibleObject.setAccessible(new Field[] {field}, true);
    }

    /**
     * 构造表格的行
     */
    private void constructEntryRows(MainEntityType mainEntityType, DynamicObjectCollection entryDynamicObjects, boolean isEntityNamePropertyChange) {
        // 表格之前行到字段缓存名称 key-value 数据，后续做细节表格生成的时候使用
        DynamicObjectCollection preEntryDynamicObjects = this.getEntryDynamicObjectsClone(entryDynamicObjects);
        // The snapshot is taken before the grid is emptied below, so earlier rows stay available
        // for replacement; with null input both the name list and the map come back empty.
        List<String> prvFieldNames = this.getPrvFieldNames(preEntryDynamicObjects);
        // Collectors.toMap throws IllegalStateException if two earlier rows share the same
        // "propertyname".
        Map<String, DynamicObject> prvFieldMap = this.getPrvFieldMap(preEntryDynamicObjects);

        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        // Default ticked fields apply only when the entity selection changed; in edit status the
        // list is empty.
        List<String> defaultCheckFields = this.getDefaultCheckFields(mainEntityType, isEntityNamePropertyChange);
        if (properties != null) {
            IDataModel dataModel = this.getModel();
            // All rows are removed and rebuilt from the entity's current properties, so earlier
            // rows whose property is no longer text or primary key are dropped.
            dataModel.deleteEntryData("entryentity");

            // 需要锁定的行
            List<Integer> toLockIndexList = new ArrayList<>();
            // 需要删除的行
            List<Integer> toDelIndexList = new ArrayList<>(prvFieldNames.size());
            // 新建所有行
            this.createAllNewRows(prvFieldNames, properties, toDelIndexList, toLockIndexList, defaultCheckFields);
            // 用之前的行数据替换对应的新建行
            this.reConstructRows(prvFieldMap, toDelIndexList);
            // 锁定行编辑
            lockEntryCells(toLockIndexList);
        }
    }

    // 默认需要勾选的字段
    private List<String> getDefaultCheckFields(MainEntityType mainEntityType, boolean isEntityNamePropertyChange) {
        // Base data types supply their number and name properties and bill types their bill-number
        // property; any other type, or empty names, yield an empty list.
        if (isEntityNamePropertyChange) {
            List<String> defaultCheckFields = new ArrayList<>(2);
            // 基础数据则为(number， name)， 单据则为 billno 为默认索引字段
            if (mainEntityType instanceof BasedataEntityType) {
                BasedataEntityType basedataEntityType = (BasedataEntityType)mainEntityType;
                if (StringUtils.isNotEmpty(basedataEntityType.getNumberProperty())) {
                    defaultCheckFields.add(basedataEntityType.getNumberProperty());
                }
                if (StringUtils.isNotEmpty(basedataEntityType.getNameProperty())) {
                    defaultCheckFields.add(basedataEntityType.getNameProperty());
                }
            } else if (mainEntityType instanceof BillEntityType) {
                BillEntityType billEntityType = (BillEntityType)mainEntityType;
                if (StringUtils.isNotEmpty(billEntityType.getBillNo())) {
                    defaultCheckFields.add(billEntityType.getBillNo());
                }
            }
            return defaultCheckFields;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * For each grid column and each row, every column except "isfieldenable" and "esfieldname" is
     * disabled; "isfieldenable" is also disabled on rows listed in toLockIndexList, so the
     * primary-key tick cannot be cleared.
     */
    private void lockEntryCells(List<Integer> toLockIndexList) {
        EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
        int rowCount = this.getModel().getEntryRowCount("entryentity");

        List<FieldEdit> list = entryGrid.getFieldEdits();
        for (FieldEdit fieldEdit : list) {
            for (int i = 0; i < rowCount; ++i) {
                // 仅 isfieldenable、esfieldname 跳过，不锁定
                if (!fieldEdit.getKey().equals("isfieldenable") && !fieldEdit.getKey().equals("esfieldname")) {
                    fieldEdit.setEnable("", false, i);
                }
                if (toLockIndexList.contains(i) && fieldEdit.getKey().equals("isfieldenable")) {
                    fieldEdit.setEnable("", false, i);
                }
            }
        }
    }

    /**
     * Rows are appended in property order, skipping properties that are neither text nor primary
     * key. Example: properties id (key), billno (text), amount (decimal) give rows 0 and 1 only,
     * with 0 added to the lock list and 1 added to the replace list if billno had a row before.
     */
    private void createAllNewRows(List<String> prvFieldNames, DataEntityPropertyCollection properties, List<Integer> toDelIndexList, List<Integer> toLockIndexList, List<String> defaultCheckFields) {
        int rowIndex;
        // 根据当前实体的属性信息构造每一个新行
        for (IDataEntityProperty property : properties) {
            if (!needToIndex(property)) {
                continue;
            }

            // 创建新的表格行，并返回该行的索引
            rowIndex = createNewEntryRow(property, defaultCheckFields);

            // 是否用于锁定编辑判断
            if (isPrimaryKey(property)) {
                toLockIndexList.add(rowIndex);
            }

            // 在之前集合内找得到，说明之前有，后续需要用之前的行数据替换该行
            if (isInPrv(prvFieldNames, property)) {
                toDelIndexList.add(rowIndex);
            }
        }
    }

    /**
     * Each listed row is deleted and the earlier DynamicObject is inserted at the same index, so
     * row positions and the lock indexes computed earlier stay valid; the key read from the new
     * row matches a map entry because the index was listed only when its name was in the earlier
     * rows.
     */
    private void reConstructRows(Map<String, DynamicObject> prvFieldMap, List<Integer> toDelIndexList) {
        IDataModel dataModel = this.getModel();
        for (Integer delIndex : toDelIndexList) {
            DynamicObject toDelDO = dataModel.getEntryRowEntity("entryentity", delIndex);
            String key = toDelDO.getString("propertyname");
            dataModel.deleteEntryRow("entryentity", delIndex);
            DynamicObject toFillInDO = prvFieldMap.get(key);
            dataModel.createNewEntryRow("entryentity", delIndex, toFillInDO);
        }
    }

    /**
     * A clone is needed because the model's own collection is cleared by deleteEntryData before
     * the earlier rows are read back.
     */
    private DynamicObjectCollection getEntryDynamicObjectsClone(DynamicObjectCollection entryDynamicObjects) {
        return entryDynamicObjects != null ? (DynamicObjectCollection)entryDynamicObjects.clone() : null;
    }

    /**
     * 新建行数据
     */
    private int createNewEntryRow(IDataEntityProperty property, List<String> defaultCheckFields) {
        // Builds a detached row object of the grid's row type, fills it, then appends it; the
        // returned value is the index of the new row.
        EntryProp p = (EntryProp)getModel().getProperty("entryentity");
        DynamicObject temp = new DynamicObject(p.getDynamicCollectionItemPropertyType());
        // 设置属性值
        this.setPropertyValues(property, temp, defaultCheckFields);

        return getModel().createNewEntryRow("entryentity", temp);
    }

    /**
     * "esfieldname" starts equal to the property name and stays editable in the grid; "fieldtype"
     * stores the simple Java class name of the property's type.
     */
    private void setPropertyValues(IDataEntityProperty property, DynamicObject temp, List<String> defaultCheckFields) {
        // 属性名称
        temp.set("propertyname", property.getName());

        // 字段名称，默认为 propertyname
        temp.set("esfieldname", property.getName());
        // 字段类型
        temp.set("fieldtype", property.getPropertyType().getSimpleName());
        // 字段显示名称
        if (isPrimaryKey(property)) {
            // Primary-key rows always show "PK" as display name and are both ticked and marked
            // with "ispk".
            temp.set("propertydisplayname", "PK");
            ((BooleanProp)temp.getDynamicObjectType().getProperty("isfieldenable")).setDefValue(null);
            temp.set("isfieldenable", Boolean.TRUE);
            // 标记为主键
            ((BooleanProp)temp.getDynamicObjectType().getProperty("ispk")).setDefValue(null);
            temp.set("ispk", Boolean.TRUE);
        } else {
            temp.set("propertydisplayname", property.getDisplayName());
        }
        // 是否为预置字段
        if (defaultCheckFields.contains(property.getName())) {
            ((BooleanProp)temp.getDynamicObjectType().getProperty("isfieldenable")).setDefValue(null);
            // Default fields from getDefaultCheckFields are ticked on creation; the user can still
            // untick them because their "isfieldenable" cell is not locked.
            temp.set("isfieldenable", Boolean.TRUE);
        }
    }

    /**
     * 当前字段之前配置中有，后续需要根据之前有的配置信息丰富
     */
    private boolean isInPrv(List<String> prvFieldNames, IDataEntityProperty property) {
        // A null list counts as no earlier rows.
        return prvFieldNames != null && prvFieldNames.contains(property.getName());
    }

    /**
     * Only text properties and the primary key get a grid row; all other property types are
     * skipped.
     */
    private boolean needToIndex(IDataEntityProperty property) {
        return isTextType(property) || isPrimaryKey(property);
    }

    private boolean isTextType(IDataEntityProperty property) {
        return property instanceof TextProp;
    }

    private List<String> getPrvFieldNames(DynamicObjectCollection exist) {
        if (exist != null) {
            // Collects "propertyname" from each earlier row, used to decide which new rows are
            // replaced.
            return exist.stream().map(p -> (String)p.get("propertyname")).collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    private Map<String, DynamicObject> getPrvFieldMap(DynamicObjectCollection exist) {
        if (exist != null) {
            return exist.stream().collect(Collectors.toMap(p -> (String)p.get("propertyname"), p -> p));
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * 获取实体元数据信息
     */
    private MainEntityType getEntityMainEntityType(DynamicObject dynamicObject) {
        // Resolves entity metadata through the metadata cache using the id stored in the selected
        // entity's "dentityid" field.
        return EntityMetadataCache.getDataEntityTypeById(dynamicObject.getString("dentityid"));
    }

    private boolean _isPrimaryKey(IDataEntityProperty property) throws Exception {

        // Reads the private "_isPrimaryKey" flag declared on DynamicSimpleProperty; a property of
        // another class makes Field.get throw, which isPrimaryKey catches.
        Field field = DynamicSimpleProperty.class.getDeclaredField("_isPrimaryKey");
        setFieldAccessible(field);

        return (Boolean)field.get(property);
    }

    /**
     * Any reflection error, including a null flag failing to unbox, is logged as a warning and the
     * property is treated as not a primary key.
     */
    private boolean isPrimaryKey(IDataEntityProperty property) {
        try {
            return _isPrimaryKey(property);
        } catch (Exception ex) {
            logger.warn("FullTextIndexCustomSyncPlugin#_isPrimaryKey err found", ex);
            return false;
        }
    }

}
