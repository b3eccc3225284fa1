// Stand-in of the host platform's interface kd.bos.kdtx.common.service.DtxTxDispatchService: the
// distributed-transaction engine's service, found through ServiceLookup.
package kd.bos.kdtx.common.service;

import java.util.List;
import java.util.Map;

import kd.bos.kdtx.common.entity.BusinessEntryInfo;
import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.bos.kdtx.common.entity.TxRetryInfo;
import kd.bos.kdtx.common.entity.TxSceneInfo;
import kd.bos.kdtx.common.param.BusinessParam;
import kd.bos.kdtx.common.param.ListTxInfoParam;
import kd.bos.kdtx.common.param.ListTxLogParam;
import kd.bos.kdtx.common.response.CompensateResponse;

public interface DtxTxDispatchService {
    CompensateResponse manuallyRetry(List<Map<String, String>> infos);

    CompensateResponse prepareTimeoutRollback(List<String> xids);

    List<TxRetryInfo> listTxInfoDataSet(ListTxInfoParam param);

    List<TxLogInfo> listTxLog(ListTxLogParam param);

    List<TxSceneInfo> queryTxSceneInfo();

    void insertOrUpdateTxSceneInfo(TxSceneInfo info);

    TxSceneInfo getTxSceneInfoById(String id);

    void unlockBusinessOrder(String xid);

    List<BusinessEntryInfo> queryBusinessEntry(BusinessParam param);
}
