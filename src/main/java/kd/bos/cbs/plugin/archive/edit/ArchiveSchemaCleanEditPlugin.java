/*
 * Specializes the archive scheme form for clean schemes. It assigns a primary key as soon as a new
 * scheme is created. It refuses to save when a row lacks a clean rule, or when a chosen rule is
 * already referenced by another scheme with movingtype "1". It logs every operation with the
 * scheme number and, on save, the rule numbers. The base-class checks run first in
 * beforeDoOperation.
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

public class ArchiveSchemaCleanEditPlugin extends ArchiveSchemaBaseEditPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IBillModel billModel = (IBillModel) this.getModel();
        // Giving the new scheme a real id up front means click in the base class finds a non-zero
        // id and does not generate its own.
        long id = DB.genGlobalLongId();
        billModel.setPKValue(id);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // The save checks below run even when the base class has already cancelled, since they do
        // not look at the cancel flag.
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        String operateKey = op.getOperateKey();
        IFormView view = this.getView();
        if ("save".equals(operateKey)) {
            IDataModel model = this.getModel();
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            if (!entryEntity.isEmpty()) {
                // Maps each chosen config's key to its number for the error message; the first row
                // without a config cancels the save at once.
                Map<Object, String> pkAndNumberMap = new HashMap<>(entryEntity.size());
                for (DynamicObject entry : entryEntity) {
                    DynamicObject config = entry.getDynamicObject("config");
                    if (config == null) {
                        view.showTipNotification(ResManager.loadKDString("清除规则不能为空。",
                                "ArchiveSchemaCleanEditPlugin_0", "bos-cbs-plugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                    pkAndNumberMap.put(config.getPkValue(), config.getString("number"));
                }

                // 排除当前方案自身.
                Object pkValue = model.getDataEntity().getPkValue();
                // Excludes the current scheme, so saving it again does not conflict with its own
                // rows.
                QFilter qFilter = new QFilter("id", "!=", pkValue);
                // 查出其他清除方案已引用的配置.
                DynamicObject[] load = BusinessDataServiceHelper.load(model.getDataEntityType().getName(),
                    "entryentity.config", qFilter.and("movingtype", "=", "1").toArray());
                // Collects the keys of every config referenced by another scheme with movingtype
                // "1".
                Set<Object> loadEntryPkSet = new HashSet<>(load.length * 2);
                for (DynamicObject dynamicObject : load) {
                    DynamicObjectCollection entryLoad = dynamicObject.getDynamicObjectCollection("entryentity");
                    for (DynamicObject object : entryLoad) {
                        loadEntryPkSet.add(object.getDynamicObject("config").getPkValue());
                    }
                }

                List<Object> containPk = new ArrayList<>();
                pkAndNumberMap.forEach((k, v) -> {
                    if (loadEntryPkSet.contains(k)) {
                        containPk.add(k);
                    }
                });
                if (!containPk.isEmpty()) {
                    // Example: if the configs numbered A and B are both taken, the error lists
                    // "A,B".
                    StringBuilder tips = new StringBuilder(50 * containPk.size());
                    for (int i = 0; i < containPk.size(); i++) {
                        if (i > 0){
                            tips.append(',');
                        }
                        tips.append(pkAndNumberMap.get(containPk.get(i)));
                    }
                    view.showErrorNotification(String.format(ResManager.loadKDString("%s已被其他调度调用，请重新配置。",
                        "ArchiveDispatcherEditPlugin_3", "bos-cbs-plugin", new Object[0]), tips));
                    e.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IDataModel model = this.getModel();
        String operateKey = args.getOperateKey();
        // The log text always begins with the scheme number; a save appends one line per row with
        // its config number.
        StringBuilder opDesc = new StringBuilder(512);
        opDesc.append("CleanSchemaNumber:").append(model.getValue("number"));
        if ("save".equals(operateKey)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            opDesc.append("\nEntryEntity:\nCleanConfig:");
            entryEntity.forEach(dynamicObject -> {
                opDesc.append('\n');
                DynamicObject archiveConfig = dynamicObject.getDynamicObject("config");
                opDesc.append(archiveConfig.get("number"));
            });
        }
        // Every operation is logged, save or not, with the entity's name and localized display
        // name.
        ArchiveOperateLog.insertOperateLog(args, this.getModel().getDataEntityType().getName(),
                this.getModel().getDataEntityType().getDisplayName().getLocaleValue(), opDesc.toString(),
                this.getView(), false);
    }

}
