/*
 * Shared helpers for the sharding edit forms: reading the entity picked in the entitynumber field,
 * and checking whether that entity may get a sharding configuration. validateEntity reads only the
 * "number" key, which is the same key getSelectedEntityNumberAndNameMap fills. Both helpers work
 * on the current view and model. Every failed check clears entitynumber in the model, so a
 * rejected entity never stays selected.
 */
package kd.bos.cbs.plugin.sharding.edit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ShardingCommonPlugin extends AbstractFormPlugin implements Const, ClickListener {
    private static final Log logger = LogFactory.getLog(ShardingCommonPlugin.class);

    /**
     * 校验是否是相关表单或已存在分片配置
     *
     * @param map 分片表单所属实体
     */
    protected boolean validateEntity(Map<String, String> map) {
        // A null map passes without any check.
        if (map != null) {
            IFormView view = getView();
            IDataModel model = getModel();
            String entityName = map.get("number");
            // The four forms that make up the sharding feature itself are refused outright, before
            // any database lookup.
            if ("bos_cbs_shard_config".equals(entityName) || "bos_cbs_shard_task".equals(entityName) ||
                    "bos_cbs_shard_fields".equals(entityName) || "bos_cbs_shard_strategy".equals(entityName)) {
                view.showMessage(ResManager.loadKDString("分片相关表单不可分片：%s。", "ShardingCommonPlugin_0",
                        "bos-cbs-plugin", new Object[]{entityName}));
                model.setValue("entitynumber", null);
                return false;
            } else {
                try {
                    ORM orm = ORM.create();
                    // The second filter leaves out the record being edited, so saving an existing
                    // configuration again for the same entity is not reported as a duplicate of
                    // itself.
                    if (orm.exists("bos_cbs_shard_config", new QFilter[]{new QFilter("entitynumber", "=", entityName), new QFilter("id", "!=", model.getValue("id"))})) {
                        view.showMessage(ResManager.loadKDString("已存在分片配置：%s。", "ShardingCommonPlugin_1",
                                "bos-cbs-plugin", new Object[]{entityName}));
                        model.setValue("entitynumber", null);
                        // Besides the entity, the fields, the strategy and its label are cleared
                        // as well, because they were chosen for the rejected entity.
                        model.setValue("shardingfields", null);
                        model.setValue("strategy", null);
                        model.setValue("strategyzh_cn", null);
                        return false;
                    }
                } catch (Exception e) {
                    // Any failure of the lookup is logged, shown to the user with its message and
                    // treated as invalid, so an entity is never accepted without the check.
                    logger.error("kd.bos.cbs.plugin.sharding.edit.ShardingCommonPlugin ERROR: ", e);
                    view.showMessage(ResManager.loadKDString("检查是否已存在分片配置错误：%s。", "ShardingCommonPlugin_2",
                            "bos-cbs-plugin", new Object[]{e.getMessage()}));
                    model.setValue("entitynumber", null);
                    return false;
                }
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * 获取选择实体的编码和名称
     */
    protected Map<String, String> getSelectedEntityNumberAndNameMap() {
        // The map stays empty when no entity is picked, so callers get null for both keys.
        Map<String, String> result = new HashMap<>(2);
        DynamicObject curBill = (DynamicObject) this.getModel().getValue("entitynumber");
        if (curBill != null) {
            BasedataEntityType rdType = (BasedataEntityType) curBill.getDataEntityType();
            result.put("number", (String) curBill.get(rdType.getNumberProperty()));
            // Only the text for the current locale is kept, as a plain string.
            result.put("name", ((ILocaleString) curBill.get(rdType.getNameProperty())).getLocaleValue());
        }
        return result;
    }

    /**
     * 获取选择实体的编码和多语言名称
     */
    protected Map<String, Object> getSelectedEntityNumberAndNameILocaleStringMap() {
        // This does the same lookup as above, but the name keeps every language as the
        // ILocaleString itself, for callers that need the multilingual value.
        Map<String, Object> result = new HashMap<>(2);
        DynamicObject curBill = (DynamicObject) this.getModel().getValue("entitynumber");
        if (curBill != null) {
            BasedataEntityType rdType = (BasedataEntityType) curBill.getDataEntityType();
            result.put("number", (String) curBill.get(rdType.getNumberProperty()));
            ILocaleString iLocaleString = (ILocaleString) curBill.get(rdType.getNameProperty());
            result.put("name", iLocaleString);
        }
        return result;
    }
}
