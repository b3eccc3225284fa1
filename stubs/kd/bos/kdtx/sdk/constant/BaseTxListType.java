// Stand-in of the host platform's enum kd.bos.kdtx.sdk.constant.BaseTxListType: which transactions a
// monitor page lists.
package kd.bos.kdtx.sdk.constant;

public enum BaseTxListType {
    TX_ALL, EXCEPTION_TX_ALL
}
