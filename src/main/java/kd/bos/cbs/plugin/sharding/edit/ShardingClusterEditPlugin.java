/*
 * Fills a grid with the cluster instances and their confirmation state for a table's read/write
 * mark. On new data, it reads the config id, table name and entity number from the custom
 * parameters. It then loads the shard config to get its rwmark and asks DBTableRWNotifier which
 * nodes are still pending and which are notified. Pending nodes are listed first, with the status
 * error shown in red, and notified nodes follow as normal. If every node has confirmed, the grid
 * stays empty.
 */
package kd.bos.cbs.plugin.sharding.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.sharding.tablerw.DBTableRWNotifier;
import kd.bos.db.sharding.tablerw.ZKWatichConfirmNotifier;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <h3>分片表读写标记通知确认状态插件</h3>
 *
 */
public class ShardingClusterEditPlugin extends AbstractFormPlugin implements Const {

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        // Without custom parameters, the entry is left as the form created it.
        if( Objects.nonNull(customParams)){
            IDataModel model = this.getModel();
            model.deleteEntryData("entryentity");

            // The config id must arrive as a Long, because the cast to long unboxes it.
            long configId = (long) customParams.get("config");
            String tableName = (String) customParams.get("tableName");
            String entityNumber = (String) customParams.get("entityNumber");
            DynamicObject configLoad = BusinessDataServiceHelper.loadSingle(configId, "bos_cbs_shard_config");

            ZKWatichConfirmNotifier notifierTableRW = DBTableRWNotifier.confirmNotifierTableRW(entityNumber, tableName, configLoad.getString("rwmark"));
            if( !notifierTableRW.isConfirmAll() ){
                Set<String> tobeNotifier = notifierTableRW.getTobeNotifier();
                // Styles are collected for each pending row and applied in one call after all rows
                // exist, using the indices that createNewEntryRow returned.
                List<CellStyle> cellStyles = new ArrayList<>(tobeNotifier.size());
                tobeNotifier.forEach(node -> {
                    int rowIndex = model.createNewEntryRow("entryentity");
                    model.setValue("instance",node,rowIndex);
                    model.setValue("instance_status","error",rowIndex);

                    CellStyle cellStyle = new CellStyle();
                    cellStyle.setFieldKey("instance_status");
                    cellStyle.setRow(rowIndex);
                    cellStyle.setForeColor("#ff0000");
                    cellStyles.add(cellStyle);
                });
                Set<String> hasNotifier = notifierTableRW.getHasNotifier();

                hasNotifier.forEach(node -> {
                    int rowIndex = model.createNewEntryRow("entryentity");
                    model.setValue("instance",node,rowIndex);
                    model.setValue("instance_status","normal",rowIndex);
                });

                EntryGrid entryGrid = view.getControl("entryentity");
                entryGrid.setCellStyle(cellStyles);
            }

        }
    }
}
