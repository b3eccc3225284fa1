/*
 * Shows the index map of one sharded table in an entry grid. The node address and table name come
 * from the form's custom params, and the map is fetched from that node with a remote call to
 * getShardingMapTables. Rows are ordered by ascending map value; each shows the table name
 * suffixed with "$" and the value, next to the map key.
 */
package kd.bos.cbs.plugin.sharding.list;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mservice.endpoint.EndPointDispatchServiceHelper;
import kd.bos.xdb.mservice.ShardingMetadataServiceImpl;

public class ShardIndexMapListPlugin extends AbstractFormPlugin implements Const {

    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        // Clears existing rows first, so rebuilding the grid never duplicates entries.
        model.deleteEntryData("entryentity");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String ip = (String) formShowParameter.getCustomParam("ip");
        String table = (String) formShowParameter.getCustomParam("table");
        ConcurrentMap<String, Long> globalIndexMap = (ConcurrentMap<String, Long>) EndPointDispatchServiceHelper.invoke(ip,
                ShardingMetadataServiceImpl.class.getName(), "getShardingMapTables",
                new Object[]{table});
        populateEntryData(globalIndexMap, model, table);
    }

    private void populateEntryData(Map<String, Long> globalIndexMap, IDataModel model, String table) {
        List<Map.Entry<String, Long>> entryList = new ArrayList<>(globalIndexMap.entrySet());
        // Sorting by value means {a=2, b=1} for table t yields rows t$1/b, then t$2/a.
        entryList.sort(Comparator.comparingLong(Map.Entry::getValue));

        for (Map.Entry<String, Long> entry : entryList) {
            String key = entry.getKey();
            Long value = entry.getValue();
            int rowIndex = model.createNewEntryRow("entryentity");
            model.setValue("table_name", table + "$" + value, rowIndex);
            model.setValue("mapper", key, rowIndex);
        }
    }


}
