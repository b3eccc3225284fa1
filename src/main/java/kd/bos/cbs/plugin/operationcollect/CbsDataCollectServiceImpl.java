/*
 * Gathers operation data by finding every CbsOperationCollectService implementation through the
 * Java ServiceLoader, calling collect on each, and turning each returned CollectInfo into a flat
 * map. Each map holds department set to CBS, the business scene, and then the collector's own data
 * entries. A collector that throws is logged and skipped, so one faulty collector does not stop
 * the rest. Only collectBatchData yields data.
 */
package kd.bos.cbs.plugin.operationcollect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.operationcollect.CbsOperationCollectService;
import kd.bos.operationcollect.CollectInfo;
import kd.bos.portal.datalog.service.IDataCollectService;
import kd.bos.util.StringUtils;

public class CbsDataCollectServiceImpl implements IDataCollectService {

    public static final String DEPARTMENT_KEY = "department";
    public static final String BUSINESS_SCENE_KEY = "business_scene";
    public static final String CBS_DEPARTMENT = "CBS";

    private static Log log = LogFactory.getLog(CbsDataCollectServiceImpl.class);

    /**
     * 单条数据收集不使用，始终返回 null，数据通过 collectBatchData 批量返回。
     */
    @Override
    public Map<String, Object> collectData() {
        return null;
    }

    /**
     * 通过 ServiceLoader 加载所有 CbsOperationCollectService 实现并批量收集数据。
     */
    @Override
    public List<Map<String, Object>> collectBatchData() {
        return getDataMapList();
    }

    private List<Map<String, Object>> getDataMapList() {

        List<Map<String, Object>> dataMapList = new ArrayList<>(5);
        ServiceLoader<CbsOperationCollectService> loader;
        try {
            // If the loader cannot be created, the failure is logged and an empty list is returned
            // rather than propagated.
            loader = ServiceLoader.load(CbsOperationCollectService.class);
        } catch (Throwable serviceLoaderFailure) {
            log.error("cbs collect error, service loader fail: " + serviceLoaderFailure.getMessage(),
                serviceLoaderFailure);
            return Collections.emptyList();
        }

        for (Iterator<CbsOperationCollectService> it = loader.iterator(); it.hasNext();) {
            CbsOperationCollectService operationCollectService = it.next();
            try {
                List<CollectInfo> collectInfoList = operationCollectService.collect();
                if (collectInfoList != null && !collectInfoList.isEmpty()) {
                    for (CollectInfo collectInfo : collectInfoList) {
                        // When getDataMap throws partway, items already added from this collector
                        // stay, and the rest of its list is dropped by the catch below.
                        dataMapList.add(getDataMap(collectInfo));
                    }
                }
            } catch (Throwable e) {
                log.error("cbs collect error: " + operationCollectService.toString() + " collect error!", e);
            }
        }

        return dataMapList;
    }

    private Map<String, Object> getDataMap(final CollectInfo collectInfo) {
        Map<String, Object> data = new HashMap<String, Object>(5);
        data.put(DEPARTMENT_KEY, CBS_DEPARTMENT);

        String businessScene = collectInfo.getBusinessScene();
        // An empty or null scene throws, and getDataMapList catches that as a failure of the whole
        // collector.
        if (StringUtils.isEmpty(businessScene)) {
            throw new KDException(BosErrorCode.paramError, "the param of businessScene can not be null!");
        }
        data.put(BUSINESS_SCENE_KEY, businessScene);

        Map<String, String> collectDataMap = collectInfo.getData();
        if (collectDataMap != null && !collectDataMap.isEmpty()) {
            // putAll runs last, so a collector key named department or business_scene overwrites
            // the fixed values.
            data.putAll(collectDataMap);
        }
        return data;
    }
}
