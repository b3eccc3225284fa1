/*
 * Drives the DTS mapping form, which maps a business entity to a destination type and one or more
 * regions. propertyChanged refills the dependent drop-downs as fields change: choosing an entity
 * fills the sync-field and timing-field lists from its metadata, and choosing a destination type
 * rebuilds the region list from system properties, a remote instance service and
 * t_dts_datasyncaddress. The business type can force and lock the destination type. beforeBindData
 * and afterCreateNewData rebuild the same lists when a record opens, passing flags that keep
 * stored values instead of clearing them. On save, beforeDoOperation limits how many sync fields
 * and regions may be chosen.
 */
package kd.bos.cbs.plugin.dts;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.business.DtsBusinessTypeFactory;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

/**
 *
 * <p>DTS目标地址插件。</p>
 */
public class DtsMappingPlugin extends kd.bos.form.plugin.AbstractFormPlugin {

   // 默认支持10个地址同时同步
    private static final int MAX_REGIONS = Integer.parseInt(System.getProperty("dts.regions.max", "10"));

    private static final String ENTITY_NUMBER = "entitynumber";
    private static final String BUSINESS_TYPE = "businesstype";
    private static final String BUSINESS_DB = "businessdb";
    private static final String BASETABLE_BROAD = "basetablebroadcast";
    private static final String ENTITY_ID = "dentityid";
    private static final String SYNC_FIELDS = "entityfields";
    private static final String TIMING_FIELD = "timingsequence";
    private static final String OPERATE_KEY = "save";
    private static final String DESTINATION_TYPE = "destinationtype";
    private static final String REGION = "region";
    private static final String FULLTEXT = "fulltext";
    private static final String MONGODB = "Mongodb";
    private static final String HBASE = "Hbase";
    private static final Log logger = LogFactory.getLog(DtsMappingPlugin.class);
    /**
     * The single parameter is the destination type; each matching row adds its fregion as a region
     * option, whatever the type.
     */
    private static final String sql = "select fdestinationtype,fregion,faddressproperties from t_dts_datasyncaddress where fdestinationtype = ?";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertychangedargs) {
        // Each branch reacts to one field; changes to any other property are ignored.
        String propertyName = propertychangedargs.getProperty().getName();
        IDataModel model = this.getModel();
        if (ENTITY_NUMBER.equals(propertyName)){
            // A cleared entity leaves the sync and timing lists as they were.
            Object value = model.getValue(ENTITY_NUMBER);
            if (value == null){
                return;
            }
            DynamicObject entityobj = (DynamicObject) value;
            // The selected entity row holds the metadata id in dentityid, from which the full
            // entity type is loaded; passing true clears previously chosen sync and timing fields,
            // which may not exist on the new entity.
            MainEntityType dt = EntityMetadataCache.getDataEntityTypeById(entityobj.getString(ENTITY_ID));
            this.setComboData(dt,true);
        } else if (DESTINATION_TYPE.equals(propertyName)) {
            String destinationType = (String)model.getValue(DESTINATION_TYPE);
            //清空并重新加载目标地址
            this.getModel().setValue(REGION, (Object)null);
            // The region is cleared first so that a region of the previous destination type does
            // not stay selected against the new list.
            if (destinationType != null) {
                this.setRegionCombo(destinationType,true);
            }
        }else if (BUSINESS_TYPE.equals(propertyName)){
            String value = (String)model.getValue(BUSINESS_TYPE);
            // Base-table broadcast always targets the business database, so the destination type
            // is forced to businessdb and locked; any other business type unlocks it and resets it
            // to an empty string.
            if(BASETABLE_BROAD.equals(value)){
                this.getModel().setValue(DESTINATION_TYPE,BUSINESS_DB);
                this.getView().setEnable(false,new String[]{DESTINATION_TYPE});
            }else {
                this.getView().setEnable(true,new String[]{DESTINATION_TYPE});
                this.getModel().setValue(DESTINATION_TYPE,"");
            }
        }else if(REGION.equals(propertyName)){
            String value = (String)model.getValue(BUSINESS_TYPE);
            // Under broadcast several regions may stay selected, so the value is left untouched.
            if (BASETABLE_BROAD.equals(value)) return;
            String regions = (String)model.getValue(REGION);
            if (regions == null) return;
            String[] split = regions.split(",");
            int length = split.length;
            // With more than two pieces only the last one is kept, e.g. ",a,b" splits into "", "a"
            // and "b", and the region becomes "b".
            if(length > 2){
                model.setValue(REGION,split[length - 1]);
            }
        }
    }

    /**
     * Get the database instance list
     *
     * @return dbinstancelist
     */
    private JSONArray getDbInstanceList() {
        // Posts {"dataCenterId": current account id} as JSON to the host in mc.server.url. The
        // result is an empty array when that property is blank, when the response is blank, when
        // errorcode is not 100, or when the call throws IOException, which is logged.
        HashMap<String, String> header = new HashMap<>();
        header.put("Content-type", "application/json;charset=UTF-8");
        HashMap<String, Object> params = new HashMap<>();
        params.put("dataCenterId", RequestContext.get().getAccountId());
        String host = System.getProperty("mc.server.url");
        JSONArray data = new JSONArray();
        if (StringUtils.isNotBlank(host)) {
            try {
                String param = JSONUtils.toString(params);
                String sHttpResponse = HttpClientUtils.postjson(host + "/kapi/app/mc/GetDbInstanceListService", header, param);
                if (StringUtils.isNotBlank(sHttpResponse)) {
                    JSONObject resp = JSONObject.parseObject(sHttpResponse);
                    // Only an errorcode of 100 counts as success. A response without errorcode
                    // reads as 0 and is treated as a failure.
                    if (resp.getIntValue("errorcode") == 100) {
                        data = resp.getJSONArray("data");
                    }
                }
            } catch (IOException e) {
                logger.error("DtsMappingPluging: ", e);
            }
        }
        return data;
    }

    /**
     * Builds the region options for a destination type. fulltext adds one item per system property
     * whose key starts with elasticsearch.server, valued by the key's last dotted segment and
     * labelled with "_system" appended, so elasticsearch.server.x gives value "x" and label
     * "x_system". Mongodb adds one item labelled "system" for the first matching mongo ip key.
     * businessdb adds each instance from getDbInstanceList, with the name as label and the number
     * as value. Other types add nothing in the switch.
     */
    private void setRegionCombo(String type, boolean init) {
         Properties properties = System.getProperties();
         ComboEdit regionCombo = (ComboEdit)this.getControl("region");
         ArrayList<ComboItem> items = new ArrayList<>();
         Set<Object> keySet = properties.keySet();
         Iterator<Object> iterator = keySet.iterator();
         String key;
         // The switch fails on a null type; beforeBindData and the destination type change branch
         // both guard against it.
         switch (type) {
             case FULLTEXT:
                 String region;
                 String substring;
                 while(iterator.hasNext()) {
                     key = (String)iterator.next();
                     if (key.startsWith("elasticsearch.server")) {
                         substring = key.substring(key.lastIndexOf('.') + 1);
                         region = substring + "_system";
                         ComboItem item = new ComboItem(new LocaleString(region), substring);
                         items.add(item);
                     }
                 }
                 break;
             case MONGODB:
                 while(iterator.hasNext()) {
                     key = (String)iterator.next();
                     if (key.startsWith("nosql.storage.indexabletable.mongo.ip")) {
                         region = "system";
                         ComboItem item = new ComboItem(new LocaleString(region), key.substring(key.lastIndexOf('.') + 1));
                         items.add(item);
                         // This break leaves only the while loop, so at most one Mongodb entry is
                         // added.
                         break;
                     }
                 }
                 break;
            case BUSINESS_DB:
                JSONArray dbInstanceList = getDbInstanceList();
                if (dbInstanceList.size() > 0) {
                    for (Object instance : dbInstanceList) {
                        JSONObject json = (JSONObject)instance;
                        String num = (String)json.get("number");
                        String name = (String)json.get("name");
                        ComboItem item = new ComboItem(new LocaleString(name), num);
                        items.add(item);
                    }
                }
                    break;

         }
            // Runs for every type after the switch, so database-configured regions are appended
            // after the property-based or remote ones.
            DB.query(DBRoute.basedata, sql,
                new Object[]{type}, resultSet -> {
                    while(resultSet.next()) {
                        String region = resultSet.getString("fregion");
                        items.add(new ComboItem(new LocaleString(region), region));
                    }
                    return null;
            });

        regionCombo.setComboItems(items);
        // When an existing record is reloaded, the stored region is written back so it is shown
        // against the freshly loaded items.
        if(!init){
            IDataModel model = this.getModel();
            Object value = model.getValue(REGION);
            model.setValue(REGION,value);
        }
    }


    /**
     * Fills the timing-sequence combo and the sync-fields multi combo from the entity's
     * properties. Properties whose name ends with "_id", or that ORMUtil reports as ignored
     * reference base data, are skipped. Each remaining property becomes a sync-field option, with
     * the primary key labelled by the localized text for primary key. Only date, date-time and
     * numeric property types are also offered as timing fields.
     */
    private void setComboData(MainEntityType dt, boolean cleanCache) {
        ComboEdit comboEdit = (ComboEdit)this.getControl(TIMING_FIELD);
        MulComboEdit EntityFieldsComboEdit = (MulComboEdit)this.getControl(SYNC_FIELDS);
        DataEntityPropertyCollection ps = dt.getProperties();
        ArrayList<ComboItem> items = new ArrayList<>();
        ArrayList<ComboItem> EntityFieldsItems = new ArrayList<>();
        for (IDataEntityProperty dp : ps) {
            String name = dp.getName();
            if (!name.endsWith("_id") && !ORMUtil.isDbIgnoreRefBaseData(dp)) {
                ComboItem item;
                if (dp instanceof PKFieldProp) {
                    item = new ComboItem(new LocaleString(ResManager.loadKDString("主键", "DtsMappingPlugin_1", "bos-cbs-plugin", new Object[0])), name);
                } else {
                    item = new ComboItem(dp.getDisplayName(), name);
                }
                EntityFieldsItems.add(item);
                if (dp instanceof DateTimeProp
                        || dp instanceof BigIntProp
                        || dp instanceof IntegerProp
                        || dp instanceof LongProp
                        || dp instanceof DecimalProp
                        || dp instanceof DateProp){
                    items.add(item);
                }
            }
        }
        comboEdit.setComboItems(items);
        EntityFieldsComboEdit.setComboItems(EntityFieldsItems);
        /*
                   当切换业务实体 entitynumber 字段时,setComboData方法会被调用, 需要参考传入参数,
                   为了避免在 beforeBindData 调用该方法时, 去反向清除同步字段, 导致相关校验信息丢失
         */
        if(cleanCache){ // 清除model 缓存
            this.getModel().setValue(SYNC_FIELDS, null);
            this.getModel().setValue(TIMING_FIELD, null);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Runs for an opened record; the false flags keep the stored sync fields, timing field,
        // region and business type while their lists are rebuilt. With no entity chosen it returns
        // before loading anything, including the business type list.
        super.beforeBindData(e);
        IDataModel model = this.getModel();
        Object value = model.getValue(ENTITY_NUMBER);
        if (value == null){
            return;
        }
        // 加载同步字段和时序字段
        DynamicObject entityobj = (DynamicObject) value;
        MainEntityType dt = EntityMetadataCache.getDataEntityTypeById(entityobj.getString(ENTITY_ID));
        this.setComboData(dt,false);
        // 加载目标地址
        String destinationType = (String) model.getValue(DESTINATION_TYPE);
        if(!kd.bos.util.StringUtils.isEmpty(destinationType)){
            this.setRegionCombo(destinationType, false);
        }
        // 加载业务类型
        setBusinessTypeCombo(false);
    }

    /**
     * 新增数据时初始化业务类别
     *
     * @param e 数据事件
     */
    public void afterCreateNewData(EventObject e) {
        // For a new record only the business type list is filled; the entity-dependent lists wait
        // until an entity is chosen.
        setBusinessTypeCombo(true);
    }

    /**
     * 重新设置业务类别下拉列表
     *
     * @param isCreateNewData 是否新数据
     */
    public void setBusinessTypeCombo(boolean isCreateNewData) {
        // Options come from DtsBusinessTypeFactory.getAll, each key becoming the stored value and
        // each map value the label, in the map's iteration order. For an existing record the
        // current value is set again so it displays against the new items.
        ComboEdit comboEdit = (ComboEdit)this.getControl(BUSINESS_TYPE);
        Map<String, String> map = DtsBusinessTypeFactory.getAll();
        List<ComboItem> data = new ArrayList<>(map.size());

        for (Map.Entry<String, String> entry : map.entrySet())
            data.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey()));

        comboEdit.setComboItems(data);
        if(!isCreateNewData){
            IDataModel model = this.getModel();
            Object value = model.getValue(BUSINESS_TYPE);
            model.setValue(BUSINESS_TYPE,value);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the save operation is checked; the two checks are independent and each can show a
        // tip and cancel. Counts are the number of comma-split pieces minus one, so ",a,b" counts
        // as two.
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        FormOperate form = (FormOperate)args.getSource();
        String operateKey = form.getOperateKey();
        if (OPERATE_KEY.equals(operateKey)) {
            String value = (String)model.getValue(SYNC_FIELDS);
            if (value != null) {
                String[] split = value.split(",");
                // More than 20 counted sync fields are refused.
                if (split.length - 1 > 20) {
                    this.getView().showTipNotification(ResManager.loadKDString("同步字段不能选择超过20个字段。", "DtsMappingPlugin_0", "bos-cbs-plugin", new Object[0]));
                    args.setCancel(true);
                }
            }
            String type = (String)model.getValue(DESTINATION_TYPE);
            String region = (String)this.getModel().getValue(REGION);
            if (region != null) {
                String[] regions = region.split(",");
                // Destination types other than businessdb allow one region at most; businessdb
                // allows up to MAX_REGIONS, read from the dts.regions.max system property with 10
                // as the default.
                if (!type.equals(BUSINESS_DB) && regions.length - 1 > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("非小表广播场景类型时，目标地址不允许选择多值。", "DtsMappingPlugin_6", "bos-cbs-plugin", new Object[0]));
                    args.setCancel(true);
                } else if (type.equals(BUSINESS_DB) && regions.length - 1 > MAX_REGIONS) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("小表广播场景类型时，目标地址数量不能超过%s。", "DtsMappingPlugin_3", "bos-cbs-plugin", new Object[0]),MAX_REGIONS));
                    args.setCancel(true);
                }
            }
        }
    }

}
