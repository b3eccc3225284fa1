// Stand-in of the host platform's class kd.bos.kdtx.common.param.ListTxInfoParam: the filter of the
// engine's transaction list, the SDK's filter with the engine's list type.
package kd.bos.kdtx.common.param;

import kd.bos.kdtx.common.constant.TxListType;
import kd.bos.kdtx.sdk.param.BaseListTxInfoParam;

public class ListTxInfoParam extends BaseListTxInfoParam {
    private TxListType txListType;

    public TxListType getTxListType() {
        return txListType;
    }

    public void setTxListType(TxListType txListType) {
        this.txListType = txListType;
    }
}
