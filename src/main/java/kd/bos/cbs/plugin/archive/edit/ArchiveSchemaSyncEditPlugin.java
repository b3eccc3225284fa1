/*
 * Edits a sync dispatch schema whose entry rows each point to a sync rule in the "config" field. A
 * new record gets a generated global primary key right away, so the save check can leave the
 * record itself out when it looks for its rules in other schemas with movingtype "2". A save is
 * cancelled if a row has no rule, or if a rule is already held by such another schema. After each
 * operation, the schema number is logged; saves also log each rule number.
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
 * 同步调度表单插件
 */
public class ArchiveSchemaSyncEditPlugin extends ArchiveSchemaBaseEditPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Setting the key on creation means an unsaved record already has an id to exclude in the
        // "id != pk" query during save.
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
            // 校验同步规则，规则只能关联一个调度方案
            if (!entryEntity.isEmpty()) {
                // sync config pk -> number
                Map<Object, String> pkAndNumberMap = new HashMap<>(entryEntity.size());
                for (DynamicObject entry : entryEntity) {
                    DynamicObject config = entry.getDynamicObject("config");
                    if (config == null) {
                        view.showTipNotification(ResManager.loadKDString("同步规则不能为空。",
                                "ArchiveSchemaSyncEditPlugin_0",
                                "bos-cbs-plugin", new Object[0]));
                        e.setCancel(true);
                        // Any empty row cancels the save before the database is queried.
                        return;
                    }
                    pkAndNumberMap.put(config.getPkValue(), config.getString(("number")));
                }

                Object pkValue = model.getDataEntity().getPkValue();
                QFilter qFilter = new QFilter("id", "!=", pkValue);
                // Only other schemas with movingtype "2" are searched. A rule referenced by a
                // schema of a different moving type is not counted as taken.
                DynamicObject[] load = BusinessDataServiceHelper.load(model.getDataEntityType().getName(), "entryentity.config",
                        qFilter.and("movingtype", "=", "2")
                                .toArray());
                Set<Object> loadEntryPkSet = new HashSet<>(load.length * 2);
                for (DynamicObject dynamicObject : load) {
                    DynamicObjectCollection entryLoad = dynamicObject.getDynamicObjectCollection("entryentity");
                    // sync config pk
                    for (DynamicObject object : entryLoad) {
                        loadEntryPkSet.add(object.getDynamicObject("config").getPkValue());
                    }
                }
                List<Object> containPk = new ArrayList<>();
                pkAndNumberMap.forEach((k, v) ->  {
                    if (loadEntryPkSet.contains(k)) {
                        containPk.add(k);
                    }
                });
                // Example: this schema uses rules S1 and S2, and another sync schema already uses
                // S1 and S2. containPk holds both pks, tips becomes "S1,S2" (or "S2,S1", following
                // map order), and the save is cancelled.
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
        // The schema number is logged for every operation; the entry list is added only for save.
        opDesc.append("SyncSchemaNumber:").append((model.getValue("number")));
        if ("save".equals(operateKey)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            opDesc.append("\nEntryEntity:\nSyncConfig:");
            // Each row contributes one line holding just the rule number, with no plan column.
            entryEntity.forEach(dynamicObject -> {
                opDesc.append('\n');
                DynamicObject archiveConfig = dynamicObject.getDynamicObject("config");
                opDesc.append(archiveConfig.get("number"));
            });
        }

        ArchiveOperateLog.insertOperateLog(args, this.getModel().getDataEntityType()
                .getName(), this.getModel().getDataEntityType().getDisplayName()
                .getLocaleValue(), opDesc.toString(), this.getView(),false);
    }
}
