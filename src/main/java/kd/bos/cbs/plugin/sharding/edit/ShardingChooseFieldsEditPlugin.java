/*
 * Drives a dialog that lists an entity's properties as checkable entry rows and returns the chosen
 * field numbers, comma-joined, to the parent form. A JSON custom parameter supplies the entity
 * number, the current sharding fields or indexes, and a selectIndices flag that switches between
 * choosing sharding fields and choosing index fields. The page cache carries the flag and the
 * running selection string: afterCreateNewData seeds it from the parameter, each row click adds or
 * removes one field, and the OK button checks the count of checked rows before returning the
 * cached string.
 */
package kd.bos.cbs.plugin.sharding.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.cbs.plugin.sharding.common.util.ShardingStrategyFormUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.sharding.config.FieldType;

public class ShardingChooseFieldsEditPlugin extends AbstractFormPlugin implements Const, RowClickEventListener {

    private static final String btn_OK = "btnok";
    private static final String ENTRY_COUNT = "entry_count";
    /**
     * Page cache key for the mode flag, stored as the string true or false; FIELDS and INDICES
     * name the selection string kept for each mode.
     */
    private static final String SELECT_INDICES = "selectIndices";
    private static final String FIELDS = "fields";
    private static final String INDICES = "indices";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
        // Row clicks are routed to entryRowClick, which toggles the checkbox and the cached
        // selection together.
        EntryGrid eg = (EntryGrid)this.getControl("entryentity");
        eg.addRowClickListener(this);
    }

    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        JSONObject shardEntityInfoMap = (JSONObject)view.getFormShowParameter().getCustomParam("shardEntityInfoMap");
        IPageCache pageCache = this.getPageCache();
        // The mode flag is cached first because buildFields and click read it from the cache on
        // later requests.
        pageCache.put("selectIndices",shardEntityInfoMap.getString(SELECT_INDICES));
        listShardingFields(shardEntityInfoMap);
        showSelectedShardingFields(shardEntityInfoMap);
    }

    /**
     * In index mode the existing indexes are checked and cached under indices, otherwise the
     * sharding fields are cached under fields; seeding the cache here means later row clicks edit
     * that prior selection instead of starting from empty.
     */
    private void showSelectedShardingFields(JSONObject shardEntityInfoMap) {
        if (shardEntityInfoMap != null) {
            boolean selectIndices = Boolean.parseBoolean(shardEntityInfoMap.getString(SELECT_INDICES));
            String selectedFields;
            if (selectIndices){
                selectedFields = (String)shardEntityInfoMap.get(INDICES);
                this.getPageCache().put(INDICES,selectedFields);
            }else {
                selectedFields = (String)shardEntityInfoMap.get("shardingfields");
                this.getPageCache().put(FIELDS,selectedFields);
            }

            if (StringUtils.isNotEmpty(selectedFields)) {
                String[] fields = selectedFields.split(",");
                IDataModel model = this.getModel();
                DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
                // Each row whose field number appears in the list is checked; names in the list
                // with no matching row are ignored.
                for (int i = 0; i < entryEntity.size(); i++) {
                    for (String field : fields) {
                        if (field.equals(entryEntity.get(i).getString("fieldnumber"))) {
                            model.setValue("fieldchoose", Boolean.valueOf(true), i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the rows and adds one unchecked row for each candidate property returned by the
     * sharding form utilities.
     */
    private void listShardingFields(JSONObject shardEntityInfoMap) {
        IDataModel model = getModel();
        model.deleteEntryData("entryentity");
        if (shardEntityInfoMap != null) {
            String formId = shardEntityInfoMap.getString("number");
            boolean selectIndices = Boolean.parseBoolean(shardEntityInfoMap.getString(SELECT_INDICES));
            List<IDataEntityProperty> dps = ShardingStrategyFormUtils.getEntityPropertiesForSharding(formId, selectIndices);
            // In index mode the primary key and the fields already used for sharding are removed
            // from the candidates.
            if (selectIndices) {
                String shardingFields = shardEntityInfoMap.getString("shardingfields");
                if(Objects.nonNull(shardingFields)) {
                	 String[] fields = shardingFields.split(",");
                	 ListIterator<IDataEntityProperty> it = dps.listIterator();
                     while (it.hasNext()) {
                         IDataEntityProperty dp = it.next();
                         if(dp instanceof PKFieldProp) {
                        	 it.remove();
                        	 continue;
                         }
                         for (String field : fields) {
                             if(field.equals(dp.getName())) {
                                 it.remove();
                                 break;
                             }
                         }
                     }
                }
            }
            for (IDataEntityProperty dp : dps) {
                // Index candidates are further limited to the types findFieldType knows; for a
                // base data field the type of its referenced entity's primary key decides, e.g. a
                // base data field keyed by Long is kept.
                if(selectIndices) {
                    Class<?> propertyType;
                    if(dp instanceof IComplexProperty){
                        IComplexProperty cp = (IComplexProperty)dp;
                        propertyType = cp.getComplexType().getPrimaryKey().getPropertyType();
                    }else{
                        propertyType = dp.getPropertyType();
                    }
                    if( findFieldType(propertyType) == null){
                        continue;
                    }
                }
                int rowIndex = model.createNewEntryRow("entryentity");
                model.setValue("fieldnumber", dp.getName(), rowIndex);
                // When the property has no display name, its field number in upper case is shown
                // instead.
                model.setValue("fieldname", Optional.ofNullable(dp.getDisplayName()).orElseGet(()->new LocaleString(dp.getName().toUpperCase())), rowIndex);
                model.setValue("fieldchoose", Boolean.valueOf(false), rowIndex);
            }
            // Stores the candidate count after removal, which still includes properties skipped
            // for their type.
            getPageCache().put(ENTRY_COUNT,String.valueOf(dps.size()));
        }
    }

    /**
     * Maps a Java type to a sharding field type: Integer, String, Date, and Long or long are
     * recognised, and anything else, for example BigDecimal or primitive int, gives null.
     */
    private FieldType findFieldType(Class<?> propertyType) {
        if(propertyType == Integer.class){
            return FieldType.INTEGER;
        }else if(propertyType == String.class){
            return FieldType.STRING;
        }else if(propertyType == Date.class){
            return FieldType.DATE;
        }else if(propertyType == Long.class || propertyType == long.class){
            return FieldType.LONG;
        }
        return null;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        IDataModel model = getModel();
        int row = evt.getRow();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        String selectFieldName = entryEntity.get(row).getString("fieldnumber");
        // The checkbox value is read without a row index, then written back inverted on the
        // clicked row and mirrored in the cached selection.
        boolean selected = ((Boolean)model.getValue("fieldchoose")).booleanValue();

        if (selected) {
            model.setValue("fieldchoose", Boolean.valueOf(false), row);
            buildFields(selectFieldName,false);
        } else {
            model.setValue("fieldchoose", Boolean.valueOf(true), row);
            buildFields(selectFieldName,true);
        }
    }

    /**
     * Edits the comma-joined selection of the current mode: selecting c on a,b gives a,b,c, and on
     * an empty cache just c; deselecting a from a,b gives b, and removes every copy of that name.
     * The string follows the order of clicks, not the row order.
     */
    private void buildFields(String selectFieldName, boolean toSelected) {
        IPageCache pageCache = this.getPageCache();
        boolean selectIndices = Boolean.parseBoolean(pageCache.get(SELECT_INDICES));
        String cacheFields = selectIndices? pageCache.get(INDICES):pageCache.get(FIELDS);
        if (cacheFields == null) {
            cacheFields = "";
        }
        StringBuilder fields = new StringBuilder(cacheFields);
        if(toSelected) {
            if (fields.length() > 0) {
                fields.append(",");
            }
            fields.append(selectFieldName);
        }else {
            List<String> fieldsList = Arrays.stream(cacheFields.split(",")).filter(field ->! selectFieldName.equals(field)).collect(Collectors.toList());
            String[] afterFieldArray = fieldsList.toArray(new String[fieldsList.size()]);
            fields.setLength(0);
            fields.append(ActionUtil.joinArray(afterFieldArray,","));
        }
        if(selectIndices){
            pageCache.put(INDICES,fields.toString());
        }else {
            pageCache.put(FIELDS,fields.toString());
        }

    }

    private void clearOtherRowSelect(IDataModel model) {
        String entryCountString = getPageCache().get(ENTRY_COUNT);
        int size = Integer.parseInt(entryCountString);
        for(int i=0;i<size;i++){
            model.setValue("fieldchoose",Boolean.valueOf(false), i);
        }
    }

    @Override
    public void click(EventObject evt)
    {
        Button btn = (Button)evt.getSource();
        String key = btn.getKey();

        String retData = null;
        // Validation counts the checked rows, but the value returned is the cached string built
        // from the clicks.
        if ("btnok".equals(key)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            if (entryEntity.size() > 0) {
                IPageCache pageCache = this.getPageCache();
                boolean selectIndices = Boolean.parseBoolean(pageCache.get(SELECT_INDICES));
                List<DynamicObject> dynamicObjectList = entryEntity.stream().filter(dy -> dy.getBoolean("fieldchoose")).collect(Collectors.toList());
                // With nothing checked the dialog stays open with a message; sharding mode allows
                // at most three fields, and index mode at most
                // ShardTaskConfig.getFastIndexCount(), which fills the {0} slot of its message.
                if(dynamicObjectList.size() == 0){
                    this.getView().showMessage(ResManager.loadKDString("请勾选一个属性。", "ShardingChooseFieldsEditPlugin_0", "bos-cbs-plugin", new Object[0]));
                    return;
                }else if (!selectIndices){
                    if(dynamicObjectList.size() > 3){
                        this.getView().showMessage(ResManager.loadKDString("最多选择三个属性。", "ShardingChooseFieldsEditPlugin_1", "bos-cbs-plugin", new Object[0]));
                        return;
                    }
                }else if ( selectIndices && (dynamicObjectList.size() > ShardTaskConfig.getFastIndexCount())){
                    this.getView().showMessage(ResManager.loadKDString("最多选择{0}个属性。", "ShardingChooseFieldsEditPlugin_2", "bos-cbs-plugin", new Object[]{ShardTaskConfig.getFastIndexCount()}));
                    return;
                }
                retData = selectIndices ? pageCache.get(INDICES) : pageCache.get(FIELDS);
            }
        }
        // With no rows, null is returned to the parent and the dialog still closes.
        this.getView().returnDataToParent(retData);
        this.getView().close();
    }

    private String getReturnData(List<DynamicObject> dynamicObjectList) {
        StringBuilder sbd = new StringBuilder(dynamicObjectList.size() * 50);
        for(int i=0;i<dynamicObjectList.size(); i++){
            if(i > 0){
                sbd.append(",");
            }
            sbd.append(dynamicObjectList.get(i).getString("fieldnumber"));
        }
        return sbd.toString();
    }
}
