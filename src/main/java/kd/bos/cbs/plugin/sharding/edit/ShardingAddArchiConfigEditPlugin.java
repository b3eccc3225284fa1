/*
 * Lets a user pick an entity and create a sharded-archive record (bos_cbs_shard_archi) for it,
 * then edit that record. Choosing a value in entitynumber runs propertyChanged, which clears the
 * choice unless the entity is outside the inherited formSet, has no archive billset or archive
 * entry yet, has an enabled bos_cbs_shard_config row, and passes validStrategyAndField. Pressing
 * btn_ensure saves a new archive row linked to that config and opens it in a new tab. When that
 * tab closes, closedCallBack refreshes a parent list and closes this form. The two classes loaded
 * in the static block are used only by the recursive property walk in checkBasedataProp.
 */
package kd.bos.cbs.plugin.sharding.edit;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.sharding.common.util.ShardingStrategyFormUtils;
import kd.bos.cbs.plugin.tools.OperateLogUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.enums.ShardConfigStatusEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShardingAddArchiConfigEditPlugin extends ShardingAddConfigEditPlugin {

    /**
     * Loaded by name in the static block; checkBasedataProp uses it to skip recursion into entries
     * whose type is assignable to it.
     */
    private static Class<?> linkEntryType;
    /**
     * Loaded by name; checkBasedataProp uses it to reject collection properties that are
     * multi-select basedata.
     */
    private static Class<?> mulBasedataPropType;

    private static Logger log = LoggerFactory.getLogger(ShardingAddArchiConfigEditPlugin.class);

    static {
        try {
            linkEntryType = Class.forName("kd.bos.entity.LinkEntryType");
            mulBasedataPropType = Class.forName("kd.bos.entity.property.MulBasedataProp");
        } catch (ClassNotFoundException e) {
            log.error("class forname error: " + e.getMessage(), e);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        // Checks run in a fixed order and stop at the first failure: formSet, archive billset,
        // existing archive entry, enabled shard config, then strategy and fields. Every failure
        // clears entitynumber, so btn_ensure and beforeDoOperation see an empty value.
        if ("entitynumber".equals(property)) {
            Map<String, String> map = getSelectedEntityNumberAndNameMap();
            if (map.isEmpty()) {
                return;
            }

            IFormView view = this.getView();
            IDataModel model = this.getModel();
            String entityNumber = map.get("number");
            if (formSet.contains(entityNumber)) {
                view.showMessage(ResManager.loadKDString("分片相关表单不可进行分库配置：%s。", "ShardingAddArchiConfigEditPlugin_0", "bos-cbs-plugin", new Object[]{entityNumber}));
                model.setValue("entitynumber", null);
                return;
            }

            try {
                // An entity already set up for data archiving in bos_cbs_archi_billset cannot also
                // get a sharded-archive entry.
                if (ORM.create().exists("bos_cbs_archi_billset", new QFilter("entitynumber", "=", entityNumber))) {
                    this.getView().showMessage(ResManager.loadKDString("该单据已配置数据归档，无法进行分库配置。", "ShardingConfigEditPlugin_40", "bos-cbs-plugin"));
                    model.setValue("entitynumber", null);
                    return;
                }
                // Allows at most one bos_cbs_shard_archi row per entity number.
                if (ORM.create().exists("bos_cbs_shard_archi", new QFilter("entitynumber", "=", entityNumber))) {
                    view.showMessage(ResManager.loadKDString("已存在分库配置：%s。", "ShardingAddArchiConfigEditPlugin_1", "bos-cbs-plugin", new Object[]{entityNumber}));
                    model.setValue("entitynumber", null);
                    return;
                }

                // Needs a shard config in ENABLE status. The base plugin creates configs as
                // DISABLE, so a newly added config fails here until its status changes.
                QFilter qFilter = new QFilter("entitynumber", "=", entityNumber);
                qFilter.and(new QFilter("configstatus", "=", ShardConfigStatusEnum.ENABLE.getKey()));
                if (!ORM.create().exists("bos_cbs_shard_config", qFilter)) {
                    view.showMessage(ResManager.loadKDString("编号：%s，当前不是分片启用状态，请在分表配置页面查看配置状态。", "ShardingAddArchiConfigEditPlugin_6", "bos-cbs-plugin", new Object[]{entityNumber}));
                    model.setValue("entitynumber", null);
                    return;
                }

                // validStrategyAndField shows its own message on failure, so this branch only
                // clears the field.
                if (validStrategyAndField(entityNumber)) {
                    return;
                } else {
                    model.setValue("entitynumber", null);
                    return;
                }
            } catch (Exception exception) {
                log.error("check archi config error: " + exception.getMessage(), exception);
                model.setValue("entitynumber", null);
                view.showMessage(ResManager.loadKDString("检查分库配置时发生错误：%s。", "ShardingAddArchiConfigEditPlugin_2", "bos-cbs-plugin", new Object[]{exception.getMessage()}));
                return;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Reaches this point only after propertyChanged accepted the entity. The shard config load
        // below assumes that row exists.
        if ("btn_ensure".equals(key)) {
            // 表单数据校验
            Object entityObj = this.getModel().getValue("entitynumber");
            if (entityObj == null) {
                this.getView().showMessage(ResManager.loadKDString("请选择正确的实体。", "ShardingAddConfigEditPlugin_6", "bos-cbs-plugin"));
                this.getModel().setValue("entitynumber", null);
                return;
            }

            IFormView view = this.getView();
            Map<String, Object> entityNumberMap = getSelectedEntityNumberAndNameILocaleStringMap();
            String entityNumber = (String) entityNumberMap.get("number");

            QFilter filter = new QFilter("entitynumber", "=", entityNumber);
            String selectFields = "id, shardingfields, strategy, strategyparams";
            // Loads by entity number only, with no status filter; these are the same fields that
            // validStrategyAndField read.
            DynamicObject shardConfig = BusinessDataServiceHelper.loadSingle("bos_cbs_shard_config", selectFields, filter.toArray());
            DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_cbs_shard_archi");
            long id = DB.genGlobalLongId();
            newDynamicObject.set("id", id);
            // The saved row's configid holds the shard config's id. The custom param configid
            // passed to the opened form holds this new row's own id.
            newDynamicObject.set("configid", shardConfig.get("id"));
            newDynamicObject.set("entitynumber", entityNumber);
            newDynamicObject.set("status", "0");
            // Saved before the form opens, so the form can load the row through setPkId(id).
            SaveServiceHelper.save(new DynamicObject[]{newDynamicObject});

            BillShowParameter fsp = new BillShowParameter();
            Map<String, Object> map = new HashMap<>();
            // Starts from the selected entity's number and name entries, then adds the shard
            // config's sharding fields, strategy and parameters for the opened form.
            map.putAll(entityNumberMap);
            map.put("shardArchiTask", "true");
            map.put("configid", id);
            map.put("shardingfields", shardConfig.get("shardingfields"));
            map.put("number", entityNumber);
            map.put("strategy", shardConfig.get("strategy"));
            map.put("strategyparams", shardConfig.get("strategyparams"));
            fsp.setCustomParam("shardEntityInfoMap", map);
            fsp.setFormId("bos_cbs_shard_archi");

            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsp.setStatus(OperationStatus.EDIT);
            // The action id must match the case in closedCallBack, which refreshes the list and
            // closes this form.
            fsp.setCloseCallBack(new CloseCallBack(this, "CONFIG_FORM_CALL_BACK"));
            fsp.setPkId(id);
            view.showForm(fsp);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Cancels every operation while no entity is selected, including btn_ensure. Since
        // propertyChanged clears rejected entities, this also blocks those.
        Object entityObj = this.getModel().getValue("entitynumber");
        if (entityObj == null) {
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        if ("btn_ensure".equals(operateKey)) {
            // Assumes entitynumber holds a DynamicObject. It is non-null here because
            // beforeDoOperation cancels the operation otherwise.
            String entityNumber = ((DynamicObject) getView().getModel().getValue("entitynumber")).getString("number");
            String opName = ResManager.loadKDString("新增", "ShardingAddConfigEditPlugin_4", "bos-cbs-plugin");
            String opDesc = String.format(ResManager.loadKDString("编号：%s，新增分库配置成功。", "ShardingAddArchiConfigEditPlugin_5",
                    "bos-cbs-plugin"), entityNumber);
            OperateLogUtil.insertSimpleOperateLog(getView(), getModel().getDataEntityType().getName(), opName, opDesc,
                    RequestContext.get().getOrgId());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        switch (closedCallBackEvent.getActionId()) {
            case "CONFIG_FORM_CALL_BACK": {
                IFormView view = this.getView();
                // Refreshes the parent only when it is a bos_list form, so a list that opened this
                // dialog shows the new entry.
                if ("bos_list".equals(view.getParentView().getFormShowParameter().getFormId())) {
                    view.getParentView().invokeOperation("refresh");
                }
                view.close();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns true only when three conditions hold, and shows a message on the first one that
     * fails. First, a configured sharding field must be a DateTimeProp among the entity's
     * sharding-eligible properties. Second, the strategy must be neither custom_strategy nor
     * DateModStrategy. Third, checkBasedataProp must pass. Example: shardingfields "org,bizdate"
     * with bizdate a DateTimeProp passes the first check.
     */
    private boolean validStrategyAndField(String entityNumber) {
        boolean hasDateProp = false;
        QFilter filter = new QFilter("entitynumber", "=", entityNumber);
        String selectFields = "id, shardingfields, strategy, strategyparams";
        DynamicObject shardConfig = BusinessDataServiceHelper.loadSingle("bos_cbs_shard_config", selectFields, filter.toArray());
        String shardingFields = shardConfig.getString("shardingfields");
        // The split does not trim, so each name must match a property name exactly. With "org,
        // bizdate", the entry " bizdate" matches nothing.
        String[] fields = shardingFields.split(",");
        Set<String> fieldsSet = Arrays.stream(fields).collect(Collectors.toSet());
        List<IDataEntityProperty> dps = ShardingStrategyFormUtils.getEntityPropertiesForSharding(entityNumber, false);
        for (IDataEntityProperty dp : dps) {
            if (fieldsSet.contains(dp.getName()) && (dp instanceof DateTimeProp)) {
                hasDateProp = true;
                break;
            }
        }
        if (!hasDateProp) {
            this.getView().showMessage(ResManager.loadKDString("缺少日期类型的分片属性,无法进行分库配置。", "ShardingConfigEditPlugin_39", "bos-cbs-plugin"));
            return false;
        }
        String value = shardConfig.getString("strategy");
        if ("custom_strategy".equals(value)) {
            this.getView().showMessage(ResManager.loadKDString("所选分片策略不支持分库配置：自定义策略。", "ShardingConfigEditPlugin_44",
                    "bos-cbs-plugin"));
            return false;
        } else if ("DateModStrategy".equals(value)) {
            String tip = ResManager.loadKDString("所选分片策略不支持分库归档：日期求模分片。", "ShardingConfigEditPlugin_43", "bos-cbs-plugin");
            this.getView().showMessage(tip);
            return false;
        }
        // The main entity's DB route key is the value against which every basedata field's route
        // key is compared.
        IDataEntityType dt = ORM.create().getDataEntityType(entityNumber);
        String mainEntityRouteKey = dt.getDBRouteKey();
        if (!this.checkBasedataProp(dt, mainEntityRouteKey)) {
            String tip = ResManager.loadKDString("无法进行分库配置，因为存在同库基础资料字段或多选基础资料字段。", "ShardingConfigEditPlugin_48", "bos-cbs-plugin");
            this.getView().showMessage(tip);
            return false;
        }
        return true;
    }

    /**
     * Walks the entity's properties, recursing into named entries. It returns false when a
     * non-flex basedata field shares the main entity's DB route key, or when a collection property
     * is a multi-select basedata with a non-blank item alias.
     */
    private boolean checkBasedataProp(IDataEntityType dt, String mainEntityRouteKey) {
        DataEntityPropertyCollection dataEntityProperties = dt.getProperties();
        int n = dataEntityProperties.size();
        for (int i = 0; i < n; i++) {
            IDataEntityProperty dp = dataEntityProperties.get(i);
            // Flex fields are excluded from the route-key comparison even though they are checked
            // with instanceof BasedataProp.
            if (dp instanceof BasedataProp && !(dp instanceof FlexProp)) {
                String dbRouteKey = ((BasedataProp)dp).getComplexType().getDBRouteKey();
                if (dbRouteKey.equals(mainEntityRouteKey)) {
                    return false;
                }
            } else if (dp instanceof ICollectionProperty) {
                IDataEntityType itemDT = ((ICollectionProperty)dp).getItemType();
                // Recursion only covers entry types with a non-blank alias, and skips link
                // entries. Nested entries are reached through the same check at each level.
                if (IEntryType.class.isAssignableFrom(itemDT.getClass()) && itemDT.getAlias() != null && itemDT.getAlias().trim().length() > 0) {
                    Class<?> cls = itemDT.getClass();
                    if (!linkEntryType.isAssignableFrom(cls)) {
                        boolean checkEntryBasedata = this.checkBasedataProp(itemDT, mainEntityRouteKey);
                        if (!checkEntryBasedata) {
                            return false;
                        }
                    }
                }

                // This check runs on every collection property, independent of the entry recursion
                // above.
                if (mulBasedataPropType.isAssignableFrom(dp.getClass()) && itemDT.getAlias() != null && itemDT.getAlias().trim().length() > 0) {
                    return false;
                }
            }
        }
        return true;
    }

}
