// Stand-in of the host platform's class kd.bos.bdsync.BDSyncCheckMsg: the rows a check found differing.
package kd.bos.bdsync;

import java.util.List;

public class BDSyncCheckMsg {
    private final List<ErrorRowInfo> errorInfos;

    public BDSyncCheckMsg(List<ErrorRowInfo> errorInfos) {
        this.errorInfos = errorInfos;
    }

    public boolean isConsistent() {
        return errorInfos.isEmpty();
    }

    public List<ErrorRowInfo> getErrorInfos() {
        return errorInfos;
    }
}
