/*
 * Specializes the configuration editor for sharding configuration templates. It marks the form
 * with configTemp, so the base class stores parameters JSON-wrapped. It keeps the parameters'
 * required flag in line with the chosen strategy, and copies the picked entity's number and name
 * into the template. Each time the entity changes, it checks that the entity has no template yet.
 * A successful save reports to the parent view and closes this form.
 */
package kd.bos.cbs.plugin.sharding.edit;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 分片配置模板表单插件
 */
public final class ShardingConfigTemplateEditConfig extends ShardingConfigBasePlugin {

    /**
     * 切换不同策略时，更新必填字段
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String property = e.getProperty().getName();
        // Reacting to the label works because closedCallBack sets strategy before strategyzh_cn,
        // so the code read here is already the new one.
        if ("strategyzh_cn".equals(property)) {
            String strategy = (String) model.getValue("strategy");
            FieldEdit control = (FieldEdit) this.getControl("strategyparams");
            // 策略被清空时不调整必填
            if (strategy != null) {
                // 时间类型的策略不需要参数
                switch (strategy) {
                    // Only the day, month and year date strategies run without parameters; every
                    // other code, including DateModStrategy, requires them.
                    case "DateDayStrategy":
                    case "DateMonthStrategy":
                    case "DateYearStrategy":
                        control.setMustInput(false);
                        break;
                    default:
                        control.setMustInput(true);
                }
            }
        } else if ("entitynumber".equals(property)) {
            //获取单据名称和编码
            Map<String, String> numberAndNameMap = getSelectedEntityNumberAndNameMap();
            //不能选择分片配置模板中已存在的实体
            String entityNumber = numberAndNameMap.get("number");
            // A cleared entity skips the duplicate check, and number and name are then set to
            // null.
            if (entityNumber != null) {
                ORM orm = ORM.create();
                // This looks at existing templates, not at sharding configurations.
                if (orm.exists("bos_cbs_shard_config_tpl", new QFilter("entitynumber", "=", entityNumber).toArray())) {
                    this.getView().showMessage(ResManager.loadKDString("单据%s已存在分片配置模板。", "ShardingConfigTemplateEditConfig_0",
                            "bos-cbs-plugin", new Object[]{entityNumber}));
                    model.setValue("entitynumber", null);
                    return;
                }
            }
            model.setValue("number", numberAndNameMap.get("number"));
            model.setValue("name", numberAndNameMap.get("name"));
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        //向父类传递参数."configTemp"
        e.getFormShowParameter().setCustomParam("configTemp", "true");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // Only a successful save notifies the parent and closes the form.
        if ("save".equals(operateKey) && operationResult.isSuccess()) {//保存成功之后关闭
            // 在父窗口提示保存成功
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                    "ShardingConfigTemplateEditConfig_1", "bos-cbs-plugin", new Object[0]));
            this.getView().invokeOperation("close");
        }
    }
}
