/*
 * Handles the revise toolbar button on the data sync config list. Each selected config is disabled
 * in the database inside a new transaction. The snapshot DAO then computes which configs differ,
 * and a repair message is sent for each difference to the DTS init config queue. The user sees
 * either a nothing-to-repair, started or failed message.
 */
package kd.bos.cbs.plugin.dts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.DtsMsgSender;
import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.datasync.DtsThreadContext;

public class DtsMappingListPlugin extends AbstractListPlugin {

    private static final String REVISE = "revise";
    /**
     * Disables one config by id; run as a batch with one parameter row per selected record.
     */
    private static final String updateSql = "UPDATE T_DTS_DATASYNCCONFIG SET FENABLE = 0 WHERE FID = ?";

    /**
     * Key under which each changed config is put into the queue message.
     */
    private static final String DTS_CONFIG_CHANGE_KEY = "dts_config_change_key";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (REVISE.equals(itemKey)) {
            IListView listview = (IListView) getView();
            ListSelectedRowCollection selectedRows = listview.getSelectedRows();
            // With no rows selected nothing is disabled and no message is shown.
            if (selectedRows.isEmpty()) {
                return;
            }

            int size = selectedRows.size();
            List<Object[]> deleteList = new ArrayList<>(size);
            // Builds one single-element parameter array per selected primary key, matching the one
            // placeholder in updateSql.
            for (int i = 0; i < size; i++) {
                Object[] params = new Object[1];
                ListSelectedRow listSelectedRow = selectedRows.get(i);
                params[0] = listSelectedRow.getPrimaryKeyValue();
                deleteList.add(params);
            }

            try (TXHandle h = TX.requiresNew()) {
                // The update, the difference check and the sends all run inside both the new
                // transaction and the DTS thread context.
                try (DtsThreadContext dtsContext = DtsThreadContext.create()) {
                    // 1. 修改为禁用状态
                    DB.executeBatch(DBRoute.basedata, updateSql, deleteList);
                    // 2. 计算差异
                    List<SyncConfigCompareInfo> configChanged = DtsSnapConfigDao.instance.getDtsConfigChanged();
                    // When no differences are found only the message is shown, though the disable
                    // update has already been executed.
                    if (configChanged.size() == 0) {
                        // 没有差异直接返回
                        getView().showMessage(
                            ResManager.loadKDString("没有需要修复的数据。", "DtsMappingListPlugin_2", "bos-cbs-plugin"));
                        return;
                    }
                    // 发送信息到队列
                    Map<String, Object> map = new HashMap<>(2);
                    map.put("repair", "true");
                    configChanged.forEach(v -> {
                        map.put(DTS_CONFIG_CHANGE_KEY, v);
                        DtsMsgSender.sendWithTranscation("dts", "kd.bos.service.dts" +
                            ".init_config_queue", map, DBRoute.getRouteKey(DBRoute.basedata));
                    });
                    getView().showMessage(
                        ResManager.loadKDString("修复启动完成。", "DtsMappingListPlugin_1", "bos-cbs-plugin"));
                }
            } catch (Exception e) {
                getView()
                    .showMessage(ResManager.loadKDString("修复失败。", "DtsMappingListPlugin_0", "bos-cbs-plugin"));
            }
        }
    }
}
