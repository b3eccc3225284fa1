/*
 * Edits a dispatch schema whose entry rows each point to an archive rule in the "config" field. A
 * new record gets a generated global primary key at once, and the save check later uses that key
 * to leave the record itself out when it looks for the same rules in other schemas whose
 * movingtype is "0". A save is cancelled if any row has no rule, or if any rule already appears in
 * such another schema. After each operation, the schema number is written to the operation log;
 * saves also log each rule number with its plan name.
 */
package kd.bos.cbs.plugin.archive.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cbs.plugin.archive.common.util.ArchiveOperateLog;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 归档调度表单插件
 */
public class ArchiveSchemaEditPlugin extends ArchiveSchemaBaseEditPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Assigning the key here, instead of at save, gives even an unsaved record an id, so the
        // "id != pk" filter in beforeDoOperation leaves out just this record.
        IBillModel billModel = (IBillModel) this.getModel();
        // new record gets a generated global id
        long id = DB.genGlobalLongId();
        billModel.setPKValue(id);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate)e.getSource();
        String operateKey = op.getOperateKey();

        IFormView view = this.getView();
        if ("save".equals(operateKey)) {
            IDataModel model = this.getModel();
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            // 校验归档规则是否唯一使用， 只能一个规则只能在一个调度方案使用
            if (!entryEntity.isEmpty()) {
                // archive config pk -> number
                Map<Object, String> pkAndNumberMap = new HashMap<>(entryEntity.size());
                for (DynamicObject entry : entryEntity) {
                    DynamicObject config = entry.getDynamicObject("config");
                    if (config == null) {
                        view.showTipNotification(ResManager.loadKDString("归档规则不能为空。",
                                "ArchiveDispatcherEditPlugin_2",
                                "bos-cbs-plugin", new Object[0]));
                        e.setCancel(true);
                        // One empty row ends the whole check: the tip is shown, the save is
                        // cancelled and no query runs.
                        return;
                    }
                    pkAndNumberMap.put(config.getPkValue(), config.getString(("number")));
                }

                Object pkValue = model.getDataEntity().getPkValue();
                QFilter qFilter = new QFilter("id", "!=", pkValue);
                // Loads only the rule references of other schemas with movingtype "0". A rule used
                // by a schema of another moving type does not block this save.
                DynamicObject[] load = BusinessDataServiceHelper.load(model.getDataEntityType().getName(), "entryentity.config",
                        qFilter.and("movingtype", "=", "0")
                                .toArray());
                Set<Object> loadEntryPkSet = new HashSet<>(load.length * 2);
                for (DynamicObject dynamicObject : load) {
                    DynamicObjectCollection entryLoad = dynamicObject.getDynamicObjectCollection("entryentity");
                    // archive config pk
                    for (DynamicObject object : entryLoad) {
                        loadEntryPkSet.add(object.getDynamicObject("config").getPkValue());
                    }
                }
                List<Object> containPk = new ArrayList<>();
                // Example: rows reference rule A (number R1) and rule B (number R2), and another
                // schema already holds B. containPk becomes [B], tips becomes "R2", and the save
                // is cancelled with the message built from it.
                pkAndNumberMap.forEach((k, v) ->  {
                    if (loadEntryPkSet.contains(k)) {
                        containPk.add(k);
                    }
                });
                if (!containPk.isEmpty()) {
                    StringBuilder tips = new StringBuilder(50 * containPk.size());
                    for (int i = 0; i < containPk.size(); i++) {
                        if (i > 0) {
                            tips.append(',');
                        }
                        tips.append(pkAndNumberMap.get(containPk.get(i)));
                    }
                    view.showErrorNotification(String.format(ResManager.loadKDString("%s已被其他调度调用，请重新配置。", "ArchiveDispatcherEditPlugin_3",
                            "bos-cbs-plugin", new Object[0]), tips));
                    e.setCancel(true);
                }
            }


        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        IDataModel model = this.getModel();
        String operateKey = args.getOperateKey();
        StringBuilder opDesc = new StringBuilder(512);
        // Every operation logs at least the schema number; only save adds the rule table below.
        opDesc.append("ArchiveSchemaNumber:").append(model.getValue("number"));
        if ("save".equals(operateKey)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            opDesc.append("\nEntryEntity:\nArchiveConfig:\tArchivePlan:");
            // Each row adds one line: the rule number, a tab, then the rule's plan name, or
            // nothing after the tab when the rule has no group.
            entryEntity.forEach(dynamicObject -> {
                opDesc.append('\n');
                DynamicObject archiveConfig = dynamicObject.getDynamicObject("config");
                opDesc.append(archiveConfig.get("number"));
                opDesc.append("\t");
                // maybe null
                DynamicObject plan = archiveConfig.getDynamicObject("group");
                if (plan != null) {
                    opDesc.append(plan.getString("name"));
                }
            });
        }

        ArchiveOperateLog.insertOperateLog(args, this.getModel().getDataEntityType()
                .getName(), this.getModel().getDataEntityType().getDisplayName()
                .getLocaleValue(), opDesc.toString(), this.getView(),false);
    }
}
