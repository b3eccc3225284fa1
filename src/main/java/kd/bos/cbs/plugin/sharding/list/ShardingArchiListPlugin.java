/*
 * Drives the list of sharding archive configs. Opening the list is gated on the CBS_ARCHIVE
 * license group, and "new" opens a modal add form whose close refreshes the list. A configid_name
 * link opens the config editor, seeded with the strategy fields from bos_cbs_shard_config. Delete
 * is refused while any selected config is enabling or its entity still has archive routes. After a
 * successful delete, the task and archive-route records of the selected rows are removed.
 */
package kd.bos.cbs.plugin.sharding.list;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.cbs.plugin.tools.LicenseUtils;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.sharding.config.MainTableConfig;

public class ShardingArchiListPlugin extends AbstractListPlugin implements Const {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Applies the CBS_ARCHIVE license group check to the open event before the list is shown.
        LicenseUtils.checkPerformGroup(e,"CBS_ARCHIVE");
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Adds the standard list toolbar as an item-click source.
        this.addItemClickListeners(new String[]{"_toolbar_"});
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the add dialog's close refreshes the list; the case has no break and falls into
        // default, which only breaks, and closing the editor (CONFIG_LIST_CALL_BACK) triggers no
        // refresh.
        switch (closedCallBackEvent.getActionId()) {
            case "ADD_FORM_CALL_BACK":
                // 刷新列表
                getView().invokeOperation("refresh");
            default:
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs hyperEvt) {
        String fieldName = hyperEvt.getFieldName();
        if ("configid_name".equals(fieldName)) {
            //拦截
            hyperEvt.setCancel(true);
            ListSelectedRow row = ((BillList) hyperEvt.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo();
            if(!QueryServiceHelper.exists("bos_cbs_shard_archi", row.getPrimaryKeyValue())){
                getView().showMessage(ResManager.loadKDString("数据已不存在，请刷新页面。", "ShardingArchiListPlugin_4", "bos-cbs-plugin", new Object[0]));
                hyperEvt.setCancel(true);
                return;
            }
            //查询出分库配置
            QFilter filter = new QFilter("entitynumber", "=", row.getNumber());
            String selectFields = "id, shardingfields, strategy, strategyparams";
            DynamicObject shardConfig = BusinessDataServiceHelper.loadSingle("bos_cbs_shard_config",
                    selectFields, filter.toArray());
            BillShowParameter fsp = new BillShowParameter();
            // The editor receives, under shardEntityInfoMap, a shardArchiTask flag, the archive
            // row's primary key as configid, the entity number, and the sharding fields, strategy
            // and parameters.
            Map<String, Object> map = new HashMap<>();
            map.put("shardArchiTask", "true");
            map.put("configid", row.getPrimaryKeyValue());
            map.put("shardingfields", shardConfig.get("shardingfields"));
            map.put("number", row.getNumber());
            map.put("strategy", shardConfig.get("strategy"));
            map.put("strategyparams", shardConfig.get("strategyparams"));
            fsp.setCustomParam("shardEntityInfoMap", map);
            //打开分库配置页面
            fsp.setFormId("bos_cbs_shard_archi");
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsp.setStatus(OperationStatus.EDIT);
            fsp.setCloseCallBack(new CloseCallBack(this, "CONFIG_LIST_CALL_BACK"));
            fsp.setPkId(row.getPrimaryKeyValue());
            fsp.setCaption(ResManager.loadKDString("分库配置", "ShardingArchiListPlugin_3", "bos-cbs-plugin", new Object[0]));
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate)e.getSource();
        String operateKey = op.getOperateKey();
        IFormView view = this.getView();
        // tb_new opens the add-config dialog as a modal, with a callback id that closedCallBack
        // turns into a refresh.
        if ("tb_new".equals(operateKey)) {
            FormShowParameter fps = new FormShowParameter();
            fps.setFormId("bos_cbs_add_archiconfig");
            fps.getOpenStyle().setShowType(ShowType.Modal);
            fps.setCloseCallBack(new CloseCallBack(this, "ADD_FORM_CALL_BACK"));
            this.getView().showForm(fps);
        } else if ("delete".equals(operateKey)) {
            List<ListSelectedRow> listSelectedData = e.getListSelectedData();
            // Rows are checked in selection order; the first blocked row cancels the whole delete
            // and names its number, and later rows are not examined.
            for (ListSelectedRow row : listSelectedData) {
                Object primaryKeyValue = row.getPrimaryKeyValue();
                String number = row.getNumber();

                // 启用中不能删除
                if (isEnabling(primaryKeyValue)) {
                    view.showMessage(ResManager.loadKDString("所选记录分库启用中，不允许删除：%s。", "ShardingArchiListPlugin_1", "bos-cbs-plugin", new Object[]{number}));
                    e.setCancel(true);
                    return;
                }

                //存在归档路由
                MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider().getConfigByEntity(number);
                if (mainConfig != null) {
                    Set<String> allArchiveRoutes = mainConfig.getOptions().getIndexRoute().getAllArchiveRoutes();
                    if (!allArchiveRoutes.isEmpty()) {
                        view.showMessage(ResManager.loadKDString("所选记录分库生效中，不允许删除：%s。", "ShardingArchiListPlugin_2", "bos-cbs-plugin", new Object[]{number}));
                        e.setCancel(true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Loads the archive record by primary key and reports whether its status string equals the
     * ENABLING key.
     */
    private boolean isEnabling(Object primaryKeyValue) {
        DynamicObject configLoad = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bos_cbs_shard_archi");
        String configStatus = configLoad.getString("status");
        return configStatus.equals(ShardConfigStatusEnum.ENABLING.getKey());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs ae) {
        String operateKey = ae.getOperateKey();
        // Success requires a non-null operation result that reports success; cancelled or failed
        // deletes skip the cleanup.
        boolean success = ae.getOperationResult() != null && ae.getOperationResult().isSuccess();
        if ("delete".equals(operateKey) && success) {
            BillList billList = (BillList)this.getControl("billlistap");
            // Cleanup uses the list's selected rows, so task and archive route records are
            // removed for each selected config and entity number.
            for (ListSelectedRow currentSelectedRowInfo : billList.getSelectedRows()) {
                Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
                // 删除任务表
                QFilter qf = new QFilter("config", "=", primaryKeyValue);
                // Task records are matched by their config reference to the deleted row's primary
                // key.
                BusinessDataWriter.delete("bos_cbs_shard_task", qf.toArray());

                // 删除归档路由表
                String entityNumber = currentSelectedRowInfo.getNumber();
                QFilter qf2 = new QFilter("entitynumber", "=", entityNumber);
                // Archive routes are matched by entity number alone, so every route stored for
                // that entity is removed.
                BusinessDataWriter.delete("bos_cbs_shard_archirt", qf2.toArray());
            }
        }
    }
}
