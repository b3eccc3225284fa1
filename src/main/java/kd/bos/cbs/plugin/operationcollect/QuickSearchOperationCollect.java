/*
 * Reports a single QuickSearch item with two values. isEnable holds whatever
 * ESAdapterContext.isEsQuery returns, as "true" or "false". entityNumbers lists the entity numbers
 * of bos_cbs_qs_config records whose enable field is 1.
 */
package kd.bos.cbs.plugin.operationcollect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.operationcollect.CbsOperationCollectService;
import kd.bos.operationcollect.CollectInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.ESAdapterContext;

public class QuickSearchOperationCollect implements CbsOperationCollectService {

    private static final String IS_ENABLE_KEY = "isEnable";
    private static final String ENTITY_NUMBERS_KEY = "entityNumbers";
    private static final String BUSINESS_SCENE = "QuickSearch";

    public static final String ENTITYNUMBER_FIELD = "entitynumber";
    public static final String ENABLE_FIELD = "enable";
    public static final String QS_ENTITYNUMBER = "bos_cbs_qs_config";

    @Override
    public List<CollectInfo> collect() {
        List<CollectInfo> collectInfoList = new ArrayList<>(1);

        CollectInfo collectInfo = new CollectInfo();
        collectInfo.setBusinessScene(BUSINESS_SCENE);
        Map<String, String> data = new HashMap<>(2);
        data.put(IS_ENABLE_KEY, String.valueOf(isEnable()));
        data.put(ENTITY_NUMBERS_KEY, getEnableEntityNumbers());

        collectInfo.setData(data);
        collectInfoList.add(collectInfo);
        return collectInfoList;
    }

    private String getEnableEntityNumbers() {
        List<String> entityNumberList = new ArrayList<String>(1);
        // Only configuration rows with enable equal to "1" are selected.
        QFilter qFilter = new QFilter(ENABLE_FIELD, "=", "1");
        // Try-with-resources closes the DataSet. A query failure is not caught here: it leaves
        // collect, and CbsDataCollectServiceImpl logs it and drops this collector's item.
        try (final DataSet dataSet = ORM.create().queryDataSet("AlgoKey-QuickSearchOperationCollect", QS_ENTITYNUMBER,
            ENTITYNUMBER_FIELD, new QFilter[] {qFilter});) {
            for (Row row : dataSet) {
                entityNumberList.add(row.getString(ENTITYNUMBER_FIELD));
            }
        }

        // The list is rendered with List.toString, for example "[a, b]", or "[]" when no entity is
        // enabled.
        return entityNumberList.toString();
    }

    private boolean isEnable() {
        return ESAdapterContext.isEsQuery();
    }
}
