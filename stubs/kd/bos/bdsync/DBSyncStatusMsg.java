// Stand-in of the host platform's class kd.bos.bdsync.DBSyncStatusMsg: a sync's status and its description.
package kd.bos.bdsync;

public class DBSyncStatusMsg {
    private final BDSyncStatusType bdSyncStatusType;
    private final String description;

    public DBSyncStatusMsg(BDSyncStatusType bdSyncStatusType, String description) {
        this.bdSyncStatusType = bdSyncStatusType;
        this.description = description;
    }

    public BDSyncStatusType getBdSyncStatusType() {
        return bdSyncStatusType;
    }

    public String getDescription() {
        return description;
    }
}
