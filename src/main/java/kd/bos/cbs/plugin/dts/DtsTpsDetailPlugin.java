/*
 * Builds read-only form data showing sync statistics for one destination over several time
 * windows. Window lengths in minutes come from the system property dts.query.tps.minutes, default
 * "1,5,15,60,1440", and are converted to seconds. A destination rule is resolved from the form's
 * custom parameters and passed with the windows to DtsStatusQuery. Each window becomes one row of
 * entity_tps_detail.
 */
package kd.bos.cbs.plugin.dts;

import java.util.List;
import java.util.Map;

import kd.bos.cbs.plugin.dts.common.DtsConstants;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.log.DtsStatusQuery;
import kd.bos.dts.log.StoreageHelper;
import kd.bos.dts.log.query.SyncStatistics;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DtsTpsDetailPlugin extends AbstractFormPlugin implements DtsConstants {
    @Override
    public void createNewData(BizDataEventArgs e) {
        DynamicObject dataEntity = createList();
        e.setDataEntity(dataEntity);
    }

    private DynamicObject createList() {
        String timeStr =
            System.getProperty("dts.query.tps.minutes", "1,5,15,60,1440");
        // String.valueOf turns a missing parameter into the text "null" rather than failing.
        Map<String, Object> mp = this.getView().getFormShowParameter().getCustomParams();
        DestinationRuleConfig destinationConfig = StoreageHelper.getDestinationConfig(
            String.valueOf(mp.get("business_type")), String.valueOf(mp.get("region")),
            String.valueOf(mp.get("destination_type")),
            String.valueOf(mp.get("entity_number")));
        int[] ints = getQueryTime(timeStr);
        // A blank property yields an entity with no rows.
        if (ints == null) {
            return new DynamicObject(this.getModel().getDataEntityType());
        }
        List<SyncStatistics> syncStatistics =
            DtsStatusQuery.get().queryCounts(ints, destinationConfig);
        DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
        DynamicObjectCollection rows =
            dataEntity.getDynamicObjectCollection("entity_tps_detail");
        // Each result is read by the same index as its window. tps_name divides the seconds back
        // into minutes, so 900 is shown as 15.
        for (int i = 0; i < ints.length; i++) {
            DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
            newRow.set("tps_name", ints[i] / 60);
            newRow.set("tps_sended_total", syncStatistics.get(i).getSendedTotal());
            newRow.set("tps_synced_total", syncStatistics.get(i).getSyncedTotal());
            newRow.set("insert_count", syncStatistics.get(i).getInsert());
            newRow.set("update_count", syncStatistics.get(i).getUpdate());
            newRow.set("delete_count", syncStatistics.get(i).getDelete());
            newRow.set("dts_tps_delay", syncStatistics.get(i).getAvgDelay());
            rows.add(newRow);
        }
        return dataEntity;
    }

    /**
     * For example, "1,5,15" becomes [60,300,900]. Integer.parseInt throws on entries with spaces
     * or letters, such as "1, 5".
     */
    private int[] getQueryTime(String timeStr) {
        if (StringUtils.isBlank(timeStr)) {
            return null;
        }
        String[] timeStrs = timeStr.split(",");
        int length = timeStrs.length;
        int[] ints = new int[length];
        for (int i = 0; i < length; i++) {
            ints[i] = Integer.parseInt(timeStrs[i]) * 60;
        }
        return ints;
    }
}
