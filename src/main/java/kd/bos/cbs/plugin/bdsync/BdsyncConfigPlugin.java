/*
 * Form plugin for a sync setting that pairs a business entity with a target database route and an
 * ordering field. When an entity is picked, or a record with an entity is bound, it fills the
 * ordering combo from that entity's properties. It fills the route combo from the tenant's
 * database instances, fetched over HTTP, and leaves out the entity's own route. Before a save it
 * refuses a target on the entity's physical database and, on a new form, a pair already stored. It
 * also defaults an empty ordering field to id. After a successful save it passes the field values
 * to DTSConfigOperate.saveToDtsConfig.
 */
package kd.bos.cbs.plugin.bdsync;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

/**
 * 配置sync插件
 */
public class BdsyncConfigPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(BdsyncConfigPlugin.class);
    /**
     * Form entity searched by isDuplicateConfig for a stored row with the same entity and route.
     */
    private static final String ENTITY = "cbs_bdsync_config";
    private static final String SAVE_BTN = "save";
    /**
     * Holds a base-data reference: its id is the entity number string and its dentityid is the
     * entity type id, as read by the handlers below.
     */
    private static final String ENTITY_NUMBER_FIELD = "entitynumber";
    private static final String TARGET_ROUTE_FIELD = "targetroute";
    private static final String TIMING_SEQUENCE_FIELD = "timingsequence";
    private static final String ENABLE_FIELD = "enable";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        // The source is cast to FormOperate so that its operate key can tell a save from other
        // operations.
        FormOperate form = (FormOperate) args.getSource();
        String operateKey = form.getOperateKey();

        // New and edit are told apart by the status the form was opened with, not by the data, so
        // the duplicate check below runs only on a form opened as new.
        OperationStatus operationStatus = getView().getFormShowParameter().getStatus();
        Object entity = model.getValue(ENTITY_NUMBER_FIELD);
        // The reference's id is the entity number given to the metadata cache and the duplicate
        // check; it is null while no entity is picked, and the checks are then skipped.
        Object entityNumber = entity == null ? null : ((DynamicObject) entity).get("id");
        Object targetRoute = model.getValue(TARGET_ROUTE_FIELD);
        Object timingSequence = model.getValue(TIMING_SEQUENCE_FIELD);

        // A save without an entity is left to the form's required-field rules.
        if (SAVE_BTN.equals(operateKey) && entityNumber != null) {
            // If the entity's own DB route key and the chosen target resolve to one physical
            // database, the user is told no sync is needed and the save stops before any default
            // is written.
            String sourceRoute = EntityMetadataCache.getDataEntityType((String) entityNumber).getDBRouteKey();
            if (DB.isUseTheSameDatabase(sourceRoute, (String) targetRoute)) {
                this.getView().showTipNotification(ResManager.loadKDString("对象实体所在物理库与目标业务库对应的物理库相同，无需进行同步。", "BdsyncConfigPlugin_1", "bos-cbs-plugin"));
                args.setCancel(true);
                return;
            }
            if (operationStatus == OperationStatus.ADDNEW) {
                // The cancel flag may already be set by another handler, and then nothing is
                // written; otherwise an empty ordering field falls back to the id property.
                if (timingSequence == null && !args.cancel) {
                    model.setValue(TIMING_SEQUENCE_FIELD, "id");
                }
                // This runs after the default is set, so a duplicate pair cancels the save but
                // leaves timingsequence filled with id.
                if (this.isDuplicateConfig((String) entityNumber, (String) targetRoute)) {
                    this.getView().showTipNotification(ResManager.loadKDString("已存在相同配置，请勿重复新增。", "BdsyncConfigPlugin_0", "bos-cbs-plugin"));
                    args.setCancel(true);
                }
            }
            // Editing skips the duplicate check because beforeBindData disables the entity and
            // route fields on a bound record, so the pair cannot change.
            if (operationStatus == OperationStatus.EDIT) {
                if (timingSequence == null && !args.cancel) {
                    model.setValue(TIMING_SEQUENCE_FIELD, "id");
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The sync config is written only once the form's own save has succeeded, so a refused
        // save leaves none behind. An edit rewrites it every time, even when no relevant field
        // changed.
        if (SAVE_BTN.equals(args.getOperateKey()) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            IDataModel model = this.getModel();
            // The entity number is again the reference's id string; enable is unboxed into a
            // boolean parameter, so the field must hold a value here.
            DTSConfigOperate.saveToDtsConfig(((DynamicObject) model.getValue(ENTITY_NUMBER_FIELD)).getString("id"), (String) model.getValue(TARGET_ROUTE_FIELD), (String) model.getValue(TIMING_SEQUENCE_FIELD), (Boolean) model.getValue(ENABLE_FIELD));
        }
    }

    /**
     * Picking another entity rebuilds both combos with cleanCache set, which clears timingsequence
     * because the old choice named a property of the previous entity; clearing the entity leaves
     * the combos as they were.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();

        if (ENTITY_NUMBER_FIELD.equals(propertyName)) {
            Object value = model.getValue(ENTITY_NUMBER_FIELD);
            if(value == null){
                return;
            }

            // Here the entity type is looked up by dentityid, not by the number used in
            // beforeDoOperation.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityTypeById(((DynamicObject) value).getString("dentityid"));
            this.setTimingSequenceCombo(mainEntityType, true);
            this.setTargetRouteCombo(mainEntityType, true);
        }
    }

    /**
     * Rebuilds the combos for a record that already names an entity, without clearing its stored
     * timingsequence, and locks the entity and target route fields so an existing pair stays
     * fixed.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel dataModel = this.getModel();
        Object entityNumberValue = dataModel.getValue(ENTITY_NUMBER_FIELD);
        if (entityNumberValue != null) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityTypeById(((DynamicObject) entityNumberValue).getString("dentityid"));
            this.setTimingSequenceCombo(mainEntityType, false);
            this.setTargetRouteCombo(mainEntityType, false);
            this.getView().setEnable(false, new String[]{ENTITY_NUMBER_FIELD, TARGET_ROUTE_FIELD});
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        IDataModel dataModel = this.getModel();
    }

    /**
     * Builds route choices from the tenant's database instances, storing each instance's number.
     * zh_CN shows the instance name, while en_US and zh_TW show the number. An instance whose
     * number equals the entity's own route key is left out, so instances a and b with the entity
     * on a give only b.
     */
    private void setTargetRouteCombo(MainEntityType mainEntityType, boolean cleanCache) {
        ComboEdit targetRouteCombo = (ComboEdit) this.getControl(TARGET_ROUTE_FIELD);
        ArrayList<ComboItem> items = new ArrayList<>();
        JSONArray dbInstanceList = this.getDbInstanceList();
        if (!dbInstanceList.isEmpty()) {
            for (Object instance : dbInstanceList) {
                JSONObject json = (JSONObject)instance;
                String number = (String)json.get("number");
                String name = (String) json.get("name");
                Map<String, String> map = new HashMap<>(16);
                map.put((Lang.zh_CN).toString(), name);
                map.put((Lang.en_US).toString(), number);
                map.put((Lang.zh_TW).toString(), number);
                LocaleString localeString = LocaleString.fromMap(map);
                ComboItem item = new ComboItem(localeString, number);
                if (!number.equals(mainEntityType.getDBRouteKey())) {
                    items.add(item);
                }
            }

        }
        targetRouteCombo.setComboItems(items);
        // With cleanCache it is timingsequence, not targetroute, that is cleared, so a new
        // ordering choice is needed after the routes reload.
        if (cleanCache) {
            this.getModel().setValue(TIMING_SEQUENCE_FIELD, null);
        }
    }

    /**
     * 获取租户的业务库（从mc服务获取）
     */
    private JSONArray getDbInstanceList() {
        HashMap<String, String> header = new HashMap(16);
        header.put("Content-type", "application/json;charset=UTF-8");
        HashMap<String, Object> params = new HashMap(16);
        params.put("dataCenterId", RequestContext.get().getAccountId());
        // Without the mc.server.url system property no request is sent and the empty array is
        // returned, which leaves the route combo with no items.
        String host = System.getProperty("mc.server.url");
        JSONArray data = new JSONArray();
        if (StringUtils.isNotBlank(host)) {
            try {
                String param = JSONUtils.toString(params);
                // Posts the current account id as dataCenterId; the data array replaces the empty
                // one only when errorcode is 100.
                String httpResponse = HttpClientUtils.postjson(host + "/kapi/app/mc/GetDbInstanceListService", header, param);
                if (StringUtils.isNotBlank(httpResponse)) {
                    JSONObject jsonResponse = JSONObject.parseObject(httpResponse);
                    if (jsonResponse.getInteger("errorcode") == 100) {
                        data = jsonResponse.getJSONArray("data");
                    }
                }
            } catch (IOException e) {
                // An IO failure is only logged, and the form carries on with an empty route list.
                logger.error("Failed to get Business Database. ERROR INFO: " + e);
            }
        }
        return data;
    }

    /**
     * Offers the entity's date-time, long and decimal properties as ordering keys. Names ending in
     * _id, and references that ORMUtil.isDbIgnoreRefBaseData flags, are dropped before the type
     * test. The primary key shows a localized primary-key label instead of its display name.
     */
    private void setTimingSequenceCombo(MainEntityType mainEntityType, boolean cleanCache) {
        ComboEdit timingSequenceCombo = (ComboEdit) this.getControl(TIMING_SEQUENCE_FIELD);
        ArrayList<ComboItem> items = new ArrayList<>();
        DataEntityPropertyCollection dataEntityProperties = mainEntityType.getProperties();
        for (IDataEntityProperty dataEntityProperty : dataEntityProperties) {
            String name = dataEntityProperty.getName();
            if (name.endsWith("_id")) {
                continue;
            }
            if (ORMUtil.isDbIgnoreRefBaseData(dataEntityProperty)) {
                continue;
            }
            ComboItem item;
            if (dataEntityProperty instanceof PKFieldProp) {
                item = new ComboItem(new LocaleString(ResManager.loadKDString("主键", "DtsMappingPlugin_1", "bos-cbs-plugin")), name);
            } else {
                item = new ComboItem(dataEntityProperty.getDisplayName(), name);
            }
            // The primary key is offered only if it is also one of these types, for example a long
            // id.
            if (dataEntityProperty instanceof DateTimeProp || dataEntityProperty instanceof LongProp || dataEntityProperty instanceof DecimalProp) {
                items.add(item);
            }
            timingSequenceCombo.setComboItems(items);
            if (cleanCache) {
                this.getModel().setValue(TIMING_SEQUENCE_FIELD, null);
            }
        }
    }

    /**
     * True when one stored row matches both the entity number and the target route; a row that
     * differs in either one does not count.
     */
    private boolean isDuplicateConfig(String entityNumber, String targetroute) {
        QFilter entityNumberFilter = new QFilter(ENTITY_NUMBER_FIELD, "=", entityNumber);
        QFilter targetRouteFilter = new QFilter(TARGET_ROUTE_FIELD, "=", targetroute);
        DynamicObject result = QueryServiceHelper.queryOne(ENTITY, ENTITY_NUMBER_FIELD, new QFilter[]{entityNumberFilter, targetRouteFilter});
        return result != null;
    }

}
