// Stand-in of the host platform's interface kd.bos.kdtx.sdk.compensate.Compensate: what the
// transaction monitor asks of the distributed-transaction engine.
package kd.bos.kdtx.sdk.compensate;

import java.util.List;
import java.util.Map;

import kd.bos.kdtx.common.response.CompensateResponse;
import kd.bos.kdtx.sdk.entity.BaseTxSceneInfo;
import kd.bos.kdtx.sdk.param.BaseListTxInfoParam;
import kd.bos.kdtx.sdk.param.BaseListTxLogParam;

public interface Compensate {
    CompensateResponse manuallyRetry(List<Map<String, String>> infos);

    CompensateResponse prepareTimeoutRollback(List<String> xids);

    Object listTxInfoDataSet(BaseListTxInfoParam param);

    Object listTxLog(BaseListTxLogParam param);

    List<BaseTxSceneInfo> queryTxSceneInfo();

    void insertOrUpdateTxSceneInfo(BaseTxSceneInfo info);

    BaseTxSceneInfo getTxSceneInfoById(String id);

    void unlockBusinessOrder(String xid);
}
