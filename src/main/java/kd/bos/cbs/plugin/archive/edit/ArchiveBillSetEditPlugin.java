/*
 * Form plugin for the archive bill setting form. When an entity is chosen, it rejects entities
 * that already have a setting or already have sharding archive routes. Otherwise it copies the
 * entity's number and name into the record and enables or locks the three mode checkboxes
 * (is_store, is_sync, is_clean). That choice depends on whether the entity is a log entity,
 * whether ES log storage is on, and whether clean is allowed for all entities. Checking one mode
 * through the form clears the other two. After binding, the modes are locked once the entity
 * already has configuration, and save cancels when a disallowed mode is checked.
 */
package kd.bos.cbs.plugin.archive.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.task.service.elasticsearch.config.ESConfig;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveBillConfigUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;

/**
 * 归档单据设置编辑插件
 */
public class ArchiveBillSetEditPlugin extends AbstractFormPlugin implements ArchiveConstant {

    @Override
    public void registerListener(EventObject e) {
        // Only item clicks on toolbarap are registered; no itemClick handler is overridden in this
        // class, so the behaviour here comes from the property, binding, close and operation
        // callbacks.
        addItemClickListeners("toolbarap");
    }

    /**
     * 查询编码或名称的值变化时，赋值
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        IDataModel model = getModel();
        IFormView view = getView();

        // Every later step uses the number read from the selected base-data object; an empty map,
        // which means the entity was cleared, skips all of it and leaves the checkboxes' enabled
        // state as it was.
        if ("entitynumber".equals(property)) {

            Map<String, String> map = getSelectedEntityNumberAndNameMap();
            if (!map.isEmpty()) {
                String entityNumber = map.get("number");
                //避免单据重复保存,存在后就不能重复添加
                try {
                    // Looks for any bos_cbs_archi_billset record with the same entity number; on a
                    // hit the field is cleared and the method returns before number and name are
                    // filled.
                    if (ORM.create().exists("bos_cbs_archi_billset", new QFilter[]{new QFilter("entitynumber", "=", entityNumber)})) {
                        view.showMessage(String.format(ResManager.loadKDString("归档单据设置已存在：%s", "ArchiveBillSetEditPlugin_0", "bos-cbs-plugin")
                                , entityNumber));
                        getModel().setValue("entitynumber", null);
                        return;
                    }
                } catch (Exception exception) {
                    // A failed lookup only shows the error text; processing continues as if no
                    // duplicate existed.
                    view.showMessage(String.format(ResManager.loadKDString("检查归档单据设置是否已存在异常：%s", "ArchiveBillSetEditPlugin_1", "bos-cbs-plugin")
                            , exception.getMessage()));
                }

                // An entity with no sharding configuration (null) passes; one whose index route
                // already lists archive routes is rejected the same way as a duplicate.
                try{
                    // 检测是否已经配置了分表归档，如果已经配置了分表归档，不允许再配置归档
                    MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider().getConfigByEntity(entityNumber);
                    if(mainConfig!=null){
                        Set<String> allArchiveRoutes = mainConfig.getOptions().getIndexRoute().getAllArchiveRoutes();
                        if(!allArchiveRoutes.isEmpty()){
                            view.showMessage(ResManager.loadKDString("该单据已进行过分表归档配置，无法进行数据归档。", "ArchiveBillSetEditPlugin_5", "bos-cbs-plugin"));
                            getModel().setValue("entitynumber", null);
                            return;
                        }
                    }
                }catch(Exception exception) {
                    // As with the duplicate check, an exception here is reported and the selection
                    // still goes on to fill number and name.
                    view.showMessage(String.format(ResManager.loadKDString("检查归档单据设置是否存在分表归档配置出现异常：%s", "ArchiveBillSetEditPlugin_6", "bos-cbs-plugin")
                            , exception.getMessage()));
                }

                String name = map.get("name");
                model.setValue("number", entityNumber);
                model.setValue("name", name);
                // A log entity with ES log storage on gets is_sync unchecked and locked while
                // store and clean stay enabled; any other log entity gets all three enabled.
                if (ArchiveService.isLogEntity(entityNumber)) { //日志类
                    if(ESConfig.getDcESServer().isEslogEnable()) { //开启es日志保存时
                        model.setValue("is_sync", false);
                        view.setEnable(true, "is_store");
                        view.setEnable(false, "is_sync");
                        view.setEnable(true, "is_clean");
                    }else{ // 默认开启日志归档清除同步
                        view.setEnable(true, "is_store");
                        view.setEnable(true, "is_sync");
                        view.setEnable(true, "is_clean");
                    }
                } else { //非日志类单据
                    // A non-log entity is offered clean only when clean is enabled for all
                    // entities; otherwise is_clean is unchecked and locked.
                    if(ArchiveServiceConfig.isEnableAllEntityClean()) { // 非日志类归档允许清除归档
                        view.setEnable(true, "is_store");
                        view.setEnable(true, "is_sync");
                        view.setEnable(true, "is_clean");
                    }else{
                        model.setValue("is_clean", false);
                        view.setEnable(true, "is_store");
                        view.setEnable(true, "is_sync");
                        view.setEnable(false, "is_clean");
                    }
                }
            }
        }else{
            // Only the property that changed is read, so at most one flag is true; unchecking a
            // box leaves all three false and nothing else changes.
            boolean isStore = false;
            boolean isClean = false;
            boolean isSync = false;
            if("is_store".equals(property)) {
                isStore = (boolean)model.getValue("is_store");
            }else if("is_clean".equals(property)){
                isClean = (boolean)model.getValue("is_clean");
            }else if("is_sync".equals(property)){
                isSync = (boolean)model.getValue("is_sync");
            }

            // 勾选其中一项时，取消另外两项
            if(isStore) {
                model.setValue("is_clean", !isStore);
                model.setValue("is_sync", !isStore);
            }else if(isClean) {
                model.setValue("is_store", !isClean);
                model.setValue("is_sync", !isClean);
            }else if(isSync) {
                model.setValue("is_clean", !isSync);
                model.setValue("is_store", !isSync);
            }
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Marks the model unchanged so closing the form does not prompt about unsaved edits.
        getModel().setDataChanged(false);
    }

    /**
     * 选择单据实体标识的编码和名字
     */
    protected Map<String, String> getSelectedEntityNumberAndNameMap() {
        // Returns keys number and name, or an empty map when no entity is selected; callers test
        // isEmpty rather than null.
        final Map<String, String> result = new HashMap<>(2);
        final DynamicObject curBill = (DynamicObject) this.getModel().getValue("entitynumber");

        if (curBill != null) {
            // The number and name property names come from the entity type's metadata; the name is
            // a localized string resolved to the current locale.
            BasedataEntityType rdType = (BasedataEntityType) (curBill.getDataEntityType());
            result.put("number", (String) curBill.get(rdType.getNumberProperty()));
            result.put("name", ((ILocaleString) curBill.get(rdType.getNameProperty())).getLocaleValue());
        }
        return result;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, String> map = getSelectedEntityNumberAndNameMap();
        if (!map.isEmpty()) {
            String entityNumber = map.get("number");
            boolean isStore  = (boolean) getModel().getValue("is_store");
            // && binds tighter than ||, so all three modes are locked in two cases. The first is a
            // non-log entity that already has is_store checked while clean-for-all is off. The
            // second is an entity that already has archive, cascade or index configuration.
            if((!ArchiveServiceConfig.isEnableAllEntityClean() && !ArchiveService.isLogEntity(entityNumber))
                    && isStore //非日志单据已选择归档存储
                    || ArchiveBillConfigUtils.existsArchiveConfig(entityNumber) // 或已经存在归档字段
                    || ArchiveBillConfigUtils.existCascadeConfig(entityNumber) //或已经进行了级联配置
                    || ArchiveBillConfigUtils.existIndexConfig(entityNumber)
            ) {
                IFormView view = getView();
                view.setEnable(false, "is_store");
                view.setEnable(false, "is_clean");
                view.setEnable(false, "is_sync");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        Map<String, String> map = getSelectedEntityNumberAndNameMap();
        // Only save is checked; other operation keys pass through untouched.
        if ("save".equalsIgnoreCase(operateKey)) {

            //实体为空时
            String entityNumber = map.get("number");
            // The raw field value is tested because entityNumber is null whenever the map is
            // empty.
            Object entityObj = getModel().getValue("entitynumber");
            if(entityObj == null) {
                args.setCancel(true);
                getView().showMessage(ResManager.loadKDString("请选择正确的实体。", "ArchiveBillSetEditPlugin_7", "bos-cbs-plugin"));
                return;
            }

            // This repeats the enablement rules at save time. A log entity cannot be saved with
            // is_sync while ES log storage is on, and a non-log entity cannot be saved with
            // is_clean unless clean is enabled for all entities; either case cancels with a tip.
            if (ArchiveService.isLogEntity(entityNumber)) { //日志类
                boolean isSync = (boolean)getModel().getValue("is_sync");
                if(isSync && ESConfig.getDcESServer().isEslogEnable()){ // 选择同步，开启es日志保存，不允许保存
                    args.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("ES存储日志单据不可以选择归档同步。", "ArchiveBillSetEditPlugin_4", "bos-cbs-plugin"));
                }
            } else { //非日志类单据
                boolean isClean = (boolean)getModel().getValue("is_clean");
                if(isClean && !ArchiveServiceConfig.isEnableAllEntityClean()){ // 选择清除，未开启全实体清除，不允许保存
                    args.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("非日志单据不可以选择归档清除。", "ArchiveBillSetEditPlugin_3", "bos-cbs-plugin"));
                }
            }
        }
    }
}
