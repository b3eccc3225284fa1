// Stand-in of the host platform's enum kd.bos.bdsync.BDSyncStatusType: where a base-data sync stands.
package kd.bos.bdsync;

public enum BDSyncStatusType {
    RUNNING, FAILED, SUCCESS
}
