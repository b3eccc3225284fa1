/*
 * Replaces the blank display of the original-route column in the list with a localized
 * current-period label. initialize hooks packageData onto the list control. packageData then
 * rewrites only text cells of the originalroute field whose row value is empty, and leaves filled
 * routes as they are.
 */
package kd.bos.cbs.plugin.sharding.list;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.util.StringUtils;

public class ShardingArchiveRouteListPlugin extends AbstractListPlugin {

    @Override
    public void initialize() {
        BillList billlistap = (BillList) getView().getControl("billlistap");
        if(billlistap != null) {
            // Registered before super.initialize. When the form has no billlistap control, no
            // route cell is reformatted at all.
            billlistap.addPackageDataListener(this::packageData);
        }
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    public void packageData(PackageDataEvent e) {
        if(e.getSource() instanceof TextColumnDesc) {
            String fieldKey = ((TextColumnDesc) e.getSource()).getFieldKey();
            if ("originalroute".equals(fieldKey)) {
                if (StringUtils.isEmpty(e.getRowData().get("originalroute"))) {
                    // 当期库
                    String currRoute = ResManager.loadKDString("当期库", "ShardingConfigEditPlugin_45", "bos-cbs-plugin");
                    e.setFormatValue(currRoute);
                }
            }
        }
    }
    
}
