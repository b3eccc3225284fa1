// Stand-in of the host platform's class kd.bos.kdtx.common.param.ListTxLogParam: the filter of the
// engine's log list, the SDK's filter as the engine takes it.
package kd.bos.kdtx.common.param;

import kd.bos.kdtx.sdk.param.BaseListTxLogParam;

public class ListTxLogParam extends BaseListTxLogParam {
}
