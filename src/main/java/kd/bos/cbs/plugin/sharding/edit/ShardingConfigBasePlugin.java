/*
 * Drives the edit form of a sharding configuration through three modal dialogs, opened in a fixed
 * order: sharding fields, then strategy, then strategy parameters. Each click handler checks that
 * the earlier step is filled, packs the current choices into a map and opens its dialog.
 * closedCallBack writes the dialog's answer back into the model and clears every later step, so
 * the three values stay consistent with each other. The custom param "configTemp" switches the
 * stored parameters between plain and JSON-wrapped form. beforeBindData refreshes the required
 * flag and the localized strategy label each time data is bound.
 */
package kd.bos.cbs.plugin.sharding.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import kd.bos.cbs.plugin.sharding.common.util.ShardingStrategyFormUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.util.StringUtils;

public class ShardingConfigBasePlugin extends ShardingCommonPlugin {

    @Override
    public void registerListener(EventObject e) {
        // click dispatches on the control key, so only the three fields registered here open their
        // dialogs.
        addItemClickListeners("toolbarap");
        addClickListeners("shardingfields", "strategyzh_cn", "strategyparams");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject entityNumber = (DynamicObject) model.getValue("entitynumber");
        // The map is built fresh on each click with the picked entity's number and name. It is
        // then extended for the clicked button and handed to the dialog as its custom param.
        Map<String, String> shardEntityInfoMap = getSelectedEntityNumberAndNameMap();
        if ("shardingfields".equals(key)) {
            if (Objects.isNull(entityNumber)) {
                view.showMessage(ResManager.loadKDString("请先选择分片表单。", "ShardingConfigEditPlugin_3",
                        "bos-cbs-plugin", new Object[0]));
            } else {
                shardEntityInfoMap.put("shardingfields", (String) model.getValue("shardingfields"));
                String shardParams = (String) model.getValue("strategyparams");
                Properties properties = ShardingStrategyFormUtils.convertString2Properties(shardParams);
                // selectIndices is passed as the string "false". indices is taken from the current
                // parameters read as properties, and is null when they hold no such key.
                shardEntityInfoMap.put("selectIndices", "false");
                shardEntityInfoMap.put("indices", properties.getProperty("indices"));
                showShardFormAction(shardEntityInfoMap, "shardingfields");
            }
        } else if ("strategyzh_cn".equals(key)) {
            String shardFields = (String) model.getValue("shardingfields");
            String strategy = (String) model.getValue("strategy");
            String strategy_zh = (String) model.getValue("strategyzh_cn");
            // A strategy can only be picked after the sharding fields are chosen; without them,
            // the dialog is not opened.
            if (StringUtils.isEmpty(shardFields)) {
                view.showMessage(ResManager.loadKDString("请先选择分片属性。", "ShardingConfigEditPlugin_4",
                        "bos-cbs-plugin", new Object[0]));
                return;
            }
            shardEntityInfoMap.put("shardingfields", shardFields);
            if (StringUtils.isEmpty(strategy_zh)) {
                shardEntityInfoMap.put("strategy", strategy_zh);
            } else {
                shardEntityInfoMap.put("strategy", strategy);
            }
            //设置策略表单参数
            showShardFormAction(shardEntityInfoMap, "strategy");
        } else if ("strategyparams".equals(key)) {
            String strategy = (String) model.getValue("strategy");
            String shardFields = (String) model.getValue("shardingfields");
            String shardParams = (String) model.getValue("strategyparams");
            // Parameters need a strategy first, because the parameters dialog is opened for a
            // given strategy.
            if (StringUtils.isEmpty(strategy)) {
                view.showMessage(ResManager.loadKDString("请先选择策略。", "ShardingConfigEditPlugin_5",
                        "bos-cbs-plugin", new Object[0]));
                return;
            }
            // A template keeps its params wrapped (see closedCallBack), the params form takes them plain.
            if (Boolean.parseBoolean((String) view.getFormShowParameter().getCustomParam("configTemp")) && StringUtils.isNotEmpty(shardParams)) {
                // For a stored value {"strategyparams":"x"}, the dialog receives just "x".
                shardParams = JSONObject.parseObject(shardParams).getString("strategyparams");
            }
            shardEntityInfoMap.put("strategy", strategy);
            shardEntityInfoMap.put("shardingfields", shardFields);
            shardEntityInfoMap.put("strategyparams", shardParams);
            showShardFormAction(shardEntityInfoMap, "strategyparams");
        }
    }


    /**
     * Opens one of three modal dialogs. Each dialog has its own callback action id, which
     * closedCallBack switches on. Any other fieldAction opens nothing.
     */
    private void showShardFormAction(Map<String, String> map, String fieldAction) {
        switch (fieldAction) {
            case "shardingfields":
                FormShowParameter fsp_fields_form = new FormShowParameter();
                fsp_fields_form.setFormId("bos_cbs_shard_fields");
                fsp_fields_form.getOpenStyle().setShowType(ShowType.Modal);
                // All three dialogs receive the choices under the same key, shardEntityInfoMap.
                fsp_fields_form.getCustomParams().put("shardEntityInfoMap", map);
                fsp_fields_form.setCloseCallBack(new CloseCallBack(this, "FIELDS_FORM_CALL_BACK"));
                getView().showForm(fsp_fields_form);
                break;
            case "strategy":
                FormShowParameter fsp_strategy_form = new FormShowParameter();//策略信息
                fsp_strategy_form.setFormId("bos_cbs_shard_strategy");
                fsp_strategy_form.getOpenStyle().setShowType(ShowType.Modal);
                fsp_strategy_form.getCustomParams().put("shardEntityInfoMap", map);
                fsp_strategy_form.setCloseCallBack(new CloseCallBack(this, "STRATEGY_FORM_CALL_BACK"));
                getView().showForm(fsp_strategy_form);
                break;
            case "strategyparams":
                FormShowParameter fsp_params_form = new FormShowParameter();
                fsp_params_form.setFormId("bos_cbs_shard_params");
                fsp_params_form.getOpenStyle().setShowType(ShowType.Modal);
                fsp_params_form.getCustomParams().put("shardEntityInfoMap", map);
                fsp_params_form.setCloseCallBack(new CloseCallBack(this, "PARAMS_FORM_CALL_BACK"));
                getView().showForm(fsp_params_form);
                break;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        IDataModel model = this.getModel();
        String actionId = closedCallBackEvent.getActionId();
        Object retData = closedCallBackEvent.getReturnData();
        // Task dialogs are handled before the null check, so the form refreshes even when the task
        // form returns no data.
        if ("TASK_FORM_CALL_BACK".equals(actionId)) {
            this.getView().invokeOperation("refresh");
            return;
        }
        // A dialog closed without a result leaves the model untouched.
        if (retData == null) {
            return;
        }
        switch (actionId) {
            case "FIELDS_FORM_CALL_BACK":
                // New fields invalidate the chosen strategy, its label and its parameters, so all
                // three are cleared.
                model.setValue("shardingfields", retData);
                model.setValue("strategy", null);
                model.setValue("strategyzh_cn", null);
                model.setValue("strategyparams", null);
                break;
            case "STRATEGY_FORM_CALL_BACK":
                Map<String, String> retMap = (Map<String, String>) retData;
                // strategy is set before strategyzh_cn, so a listener on the label change, such as
                // the template subclass, already sees the new strategy code.
                model.setValue("strategy", retMap.get("strategy"));
                model.setValue("strategyzh_cn", retMap.get("strategyzh_cn"));
                // The old parameters belong to the previous strategy and are cleared.
                model.setValue("strategyparams", null);
                break;
            case "PARAMS_FORM_CALL_BACK":
                Map<String, String> paramsMap = (Map<String, String>) retData;
                boolean configTemp = Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("configTemp"));//是否是分片配置模板
                // Templates store the parameters wrapped in a one-key JSON object: a returned "x"
                // is saved as {"strategyparams":"x"}. click unwraps it again before reopening the
                // dialog.
                if (configTemp) {
                    String params = paramsMap.get("strategyparams");
                    Map<String, Object> map = new HashMap<>(1);
                    map.put("strategyparams", params);
                    model.setValue("strategyparams", new JSONObject(map).toJSONString());
                } else {
                    model.setValue("strategyparams", paramsMap.get("strategyparams"));
                }
                break;
            case "FINISH_FORM_CALL_BACK":
                //暂无需处理
                break;
        }
    }

    /**
     * 根据策略参数是否不为空设置策略参数必填
     */
    @Override
    public void beforeBindData(EventObject e) {
        String shardingParams = (String) this.getModel().getValue("strategyparams");
        FieldEdit control = (FieldEdit) this.getControl("strategyparams");
        // Parameters become required only when a value is already stored; an empty value leaves
        // the field optional.
        if (StringUtils.isEmpty(shardingParams)) {
            control.setMustInput(false);
        } else {
            control.setMustInput(true);
        }

        String strategy = (String) this.getModel().getValue("strategy");
        // The label is rebuilt from the strategy code on every bind, so it shows in the current
        // language rather than as stored text.
        if (!StringUtils.isEmpty(strategy)) {
            String strategy_multilang;
            switch (strategy) {//用于多语言转换
                case "DateDayStrategy":
                    strategy_multilang = ResManager.loadKDString("按日分片", "ShardingChooseStrategyEditPlugin_3",
                            "bos-cbs-plugin", new Object[0]);
                    break;
                case "DateMonthStrategy":
                    strategy_multilang = ResManager.loadKDString("按月分片", "ShardingChooseStrategyEditPlugin_7",
                            "bos-cbs-plugin", new Object[0]);
                    break;
                case "DateYearStrategy":
                    strategy_multilang = ResManager.loadKDString("按年分片", "ShardingChooseStrategyEditPlugin_10",
                            "bos-cbs-plugin", new Object[0]);
                    break;
                case "DateModStrategy":
                    strategy_multilang = ResManager.loadKDString("日期求模分片", "ShardingChooseStrategyEditPlugin_13",
                            "bos-cbs-plugin", new Object[0]);
                    break;
                case "MapStrategy":
                    strategy_multilang = ResManager.loadKDString("映射策略", "ShardingChooseStrategyEditPlugin_26",
                            "bos-cbs-plugin", new Object[0]);
                    break;
                case "IDSequenceStrategy":
                    strategy_multilang = ResManager.loadKDString("ID时序策略", "ShardingChooseStrategyEditPlugin_19",
                            "bos-cbs-plugin", new Object[0]);
                    break;
                case "HashModStrategy":
                    strategy_multilang = ResManager.loadKDString("哈希取模", "ShardingChooseStrategyEditPlugin_21",
                            "bos-cbs-plugin", new Object[0]);
                    break;
                case "custom_strategy":
                    strategy_multilang = ResManager.loadKDString("自定义策略", "ShardingChooseStrategyEditPlugin_23",
                            "bos-cbs-plugin", new Object[0]);
                    break;
                default:
                    // Any other strategy code gives an empty label.
                    strategy_multilang = "";
                    break;
            }
            this.getModel().setValue("strategyzh_cn", strategy_multilang);
        }
    }
}
