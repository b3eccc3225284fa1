// Stand-in of the host platform's class kd.bos.kdtx.common.entity.TxBranchSceneInfo: a branch of a
// scene as the engine keeps it.
package kd.bos.kdtx.common.entity;

import kd.bos.kdtx.sdk.entity.BaseTxBranchSceneInfo;

public class TxBranchSceneInfo extends BaseTxBranchSceneInfo {
}
