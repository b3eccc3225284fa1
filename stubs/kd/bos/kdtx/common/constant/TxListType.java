// Stand-in of the host platform's enum kd.bos.kdtx.common.constant.TxListType: which transactions the
// engine lists (all, or the exceptions: all, to handle, handled, failed).
package kd.bos.kdtx.common.constant;

public enum TxListType {
    TX_ALL, EXCEPTION_TX_ALL, EXCEPTION_TX_TO_HANDLE, EXCEPTION_TX_HANDEL_SUCCESS, EXCEPTION_TX_HANDEL_FAIL
}
