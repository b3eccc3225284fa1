/*
 * Builds the sync status detail form from the parameters it was opened with. createNewData
 * resolves the destination rule config from the business type, region, destination type and entity
 * number. It then turns the status history, plus the latest status, into rows of
 * entity_sync_detail on a new data entity.
 */
package kd.bos.cbs.plugin.dts;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.Resources;
import kd.bos.cbs.plugin.dts.common.DtsConstants;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.log.DateUtil;
import kd.bos.dts.log.DtsStatusQuery;
import kd.bos.dts.log.StoreageHelper;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

/**
 *
 * <p>数据同步详情</p>
 *
 */
public class DtsStatusDetaiListPlugin extends AbstractFormPlugin implements DtsConstants {

    private static final Log logger = LogFactory.getLog(DtsStatusDetaiListPlugin.class);


    @Override
    public void createNewData(BizDataEventArgs e){
        Map<String, Object> mp = this.getView().getFormShowParameter().getCustomParams();
        // Each parameter passes through String.valueOf, so a missing one becomes the text "null"
        // rather than null.
        DestinationRuleConfig ruleconfig = StoreageHelper.getDestinationConfig(String.valueOf(mp.get("business_type")),
                                                                               String.valueOf(mp.get("region")),
                                                                               String.valueOf(mp.get("destination_type")),
                                                                               String.valueOf(mp.get("entity_number")));
        List<Map<String, String>> statusInfoList = DtsStatusQuery.get().getStatusInfo(ruleconfig);
        Map<String, String> lastMap = DtsStatusQuery.get().queryLastStatusInfo(ruleconfig);
        // The latest status, when present, is appended after the history rows.
        if (lastMap != null && lastMap.size() > 0){
            statusInfoList.add(lastMap);
        }
        // 无状态信息时不处理
        if (CollectionUtils.isEmpty(statusInfoList)){
            return;
        }
        // 生成新的记录
        DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
        dataEntity.set("entity_info",mp.get("entity_number"));
        dataEntity.set("region_info",mp.get("region"));
        DynamicObjectCollection rows =dataEntity.getDynamicObjectCollection("entity_sync_detail");
        // 将生成的数据逐条添加
        try {
            for(Map<String, String> map : statusInfoList){
                DynamicObject newRow =new DynamicObject(rows.getDynamicObjectType());
                // The stored status is a resource key, resolved to localized text from the
                // bos-cbs-plugin bundle; the timestamp string is converted as a UTC date.
                newRow.set("dts_status",Resources.get("bos-cbs-plugin",map.get("dts_status"),null));
                newRow.set("dts_timestap", DateUtil.utcDateToDate(map.get("dts_timestap")));
                newRow.set("dts_exception",map.get("dts_exception"));
                rows.add(newRow);
            }
        }catch (ParseException parseException){
            logger.error("Unparseable date: ",parseException);
        }
        // 重新设值
        e.setDataEntity(dataEntity);
    }


}
