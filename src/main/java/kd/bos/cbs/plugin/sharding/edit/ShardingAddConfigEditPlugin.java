/*
 * Handles the form that starts a new sharding configuration. Choosing an entity in entitynumber
 * checks it against formSet and against existing bos_cbs_shard_config rows. When XDB is enabled,
 * it also rejects a sharding config already registered for the same table alias under another
 * name. Pressing btn_ensure builds a DISABLE-status config, fills it from an OEM template when one
 * exists, saves it, and opens it for editing in a new tab. Closing that tab refreshes a parent
 * list and closes this form. The archive subclass reuses formSet, the close handling and the
 * selection helpers.
 */
package kd.bos.cbs.plugin.sharding.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.tools.OperateLogUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.bos.util.DisCardUtil;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * 分表增加配置表单插件
 */
public class ShardingAddConfigEditPlugin extends ShardingCommonPlugin {
    /**
     * Entity numbers of the sharding tool's own forms. Picking any of them is rejected here and in
     * the archive subclass.
     */
    protected static Set<String> formSet = new HashSet<>(9);

    static {
        formSet.add("bos_cbs_shard_config");
        formSet.add("bos_cbs_shard_task");
        formSet.add("bos_cbs_shard_fields");
        formSet.add("bos_cbs_shard_strategy");
        formSet.add("bos_cbs_add_config");
        formSet.add("bos_cbs_shard_params");
        formSet.add("bos_cbs_shard_log");
        formSet.add("bos_cbs_shard_name_map");
        // 分片集群
        formSet.add("bos_cbs_shard_cluster");
    }

    /**
     * 为表单控件添加监听事件
     */
    @Override
    public void registerListener(EventObject e) {
        // Only btn_ensure gets a click listener, so click handles no other key.
        this.addClickListeners("btn_ensure");
    }

    /**
     * 选择实体编号触发
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        // Unlike the archive subclass, some failures here leave the selection in place. Only a
        // formSet hit or a same-table conflict clears entitynumber.
        if ("entitynumber".equals(property)) {
            Map<String, String> map = this.getSelectedEntityNumberAndNameMap();
            if (map.isEmpty()) {
                return;
            }

            IFormView view = this.getView();
            IDataModel model = this.getModel();
            String entityNumber = map.get("number");
            if (formSet.contains(entityNumber)) {
                view.showMessage(ResManager.loadKDString("分片相关表单不可分片：%s", "ShardingAddConfigEditPlugin_0", "bos-cbs-plugin", new Object[]{entityNumber}));
                model.setValue("entitynumber", null);
                return;
            }

            try {
                // An existing config only produces a warning, and the entity stays selected. In
                // that case, click's own exists check then saves and opens nothing.
                if (ORM.create().exists("bos_cbs_shard_config", new QFilter("entitynumber", "=", entityNumber))) {
                    view.showMessage(ResManager.loadKDString("已存在分片配置：%s", "ShardingAddConfigEditPlugin_1",
                        "bos-cbs-plugin", new Object[]{entityNumber}));
                    return;
                }

                // Without XDB there is no provider to ask, so the same-table check is skipped.
                if (!DB.isXDBEnable()) {
                    return;
                }

                IDataEntityType dt = ORM.create().getDataEntityType(entityNumber);
                // The lookup is keyed by the lowercased table alias. If it returns a config named
                // after another entity, both entities share a table that is already sharded, and
                // the choice is cleared.
                ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(dt.getAlias().toLowerCase());
                if (null == config || config.getName().equalsIgnoreCase(entityNumber)) {
                    return;
                }

                view.showMessage(ResManager.loadKDString("已存在同表分片配置：%s", "ShardingAddConfigEditPlugin_3", "bos-cbs-plugin", new Object[]{dt.getAlias().toLowerCase()}));
                model.setValue("entitynumber", null);
            } catch (Exception exception) {
                view.showMessage(ResManager.loadKDString("检查是否已存在分片配置错误：%s", "ShardingAddConfigEditPlugin_2", "bos-cbs-plugin", new Object[]{exception.getMessage()}));
            }
        }
    }

    @SuppressWarnings("deprecation")
	@Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("btn_ensure".equals(key)) {
            // 表单数据校验
            IFormView view = this.getView();
            Object entityObj = this.getModel().getValue("entitynumber");
            if (null == entityObj) {
                view.showMessage(ResManager.loadKDString("请选择正确的实体。", "ShardingAddConfigEditPlugin_6", "bos-cbs-plugin"));
                this.getModel().setValue("entitynumber", null);
                return;
            }

            Map<String, Object> entityNumberMap = this.getSelectedEntityNumberAndNameILocaleStringMap();
            String entityNumber = (String)entityNumberMap.get("number");
            ILocaleString name = (ILocaleString)entityNumberMap.get("name");

            // The record is built before the existence check, but it is saved only when no config
            // exists for the entity.
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_cbs_shard_config");
            dynamicObject.set("entitynumber", entityNumber);
            dynamicObject.set("number", entityNumber);
            dynamicObject.set("name", name);
            // New configs start as DISABLE. The archive subclass accepts an entity only once its
            // config is ENABLE.
            dynamicObject.set("configstatus", ShardConfigStatusEnum.DISABLE.getKey());
            dynamicObject.set("createtime", new Date());
            long id = DB.genGlobalLongId();
            dynamicObject.set("id", id);

            QFilter qFilter = new QFilter("entitynumber", "=", entityNumber);
            boolean isExist = ORM.create().exists("bos_cbs_shard_config", qFilter.toArray());
            if (!isExist) {
                // Calling and() changes qFilter itself. The template query therefore matches both
                // entitynumber and isoem = true. The earlier exists call already used the
                // unmodified filter.
                DynamicObject configTemp = BusinessDataServiceHelper.loadSingle("bos_cbs_shard_config_tpl",
                    "shardingfields,strategy,strategyzh_cn,strategyparams", qFilter.and("isoem", "=", true).toArray());
                if (null != configTemp) {
                    dynamicObject.set("shardingfields", configTemp.getString("shardingfields"));
                    dynamicObject.set("strategy", configTemp.getString("strategy"));
                    dynamicObject.set("strategyzh_cn", configTemp.getString("strategyzh_cn"));
                    // The template stores JSON whose strategyparams key holds the value to copy.
                    // For {"strategyparams":"p"} the config gets "p". If parsing or reading
                    // throws, the raw template string is kept.
                    String params = configTemp.getString("strategyparams");
                    try {
                        JSONObject jsonObject = JSONObject.parseObject(params);
                        params = jsonObject.getString("strategyparams");
                    } catch (Exception e) {
                        // nothing to do
                        DisCardUtil.discard();
                    }

                    dynamicObject.set("strategyparams", params);
                }

                // Saved before the form opens, so setPkId(id) can load it in EDIT status.
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

                BillShowParameter fsp = new BillShowParameter();
                fsp.setFormId("bos_cbs_shard_config");
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // Passes the selected entity's number and name map to the opened config form.
                fsp.getCustomParams().put("shardEntityInfoMap", entityNumberMap);
                fsp.setStatus(OperationStatus.EDIT);
                fsp.setCloseCallBack(new CloseCallBack(this, "CONFIG_FORM_CALL_BACK"));
                fsp.setPkId(id);
                view.showForm(fsp);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        switch (closedCallBackEvent.getActionId()) {
            case "CONFIG_FORM_CALL_BACK": {
                IFormView view = this.getView();
                // Only a bos_list parent is refreshed, so a list that opened this dialog shows the
                // new config.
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

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Cancels any operation while no entity is selected.
        Object entityObj = this.getModel().getValue("entitynumber");
        if (null == entityObj) {
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        if ("btn_ensure".equals(operateKey)) {
            // Reads the entity number for the operation log, with entitynumber known to be
            // non-null because beforeDoOperation cancels otherwise.
            String entityNumber = ((DynamicObject) getView().getModel().getValue("entitynumber")).getString("number");
            String opName = ResManager.loadKDString("新增", "ShardingAddConfigEditPlugin_4", "bos-cbs-plugin");
            String opDesc = String.format(ResManager.loadKDString("编号：%s，新增分片配置成功。", "ShardingAddConfigEditPlugin_5",
                    "bos-cbs-plugin"), entityNumber);
            OperateLogUtil.insertSimpleOperateLog(this.getView(), this.getModel().getDataEntityType().getName(), opName,
                    opDesc, RequestContext.get().getOrgId());
        }
    }

}
