// Stand-in of the host platform's class kd.bos.dts.syncconfig.SyncConfigCompareInfo: a sync config
// that differs from its snapshot, with what it was and what it is.
package kd.bos.dts.syncconfig;

public class SyncConfigCompareInfo {
    private final long configId;
    private final String entityNumber;
    private final String before;
    private final String after;

    public SyncConfigCompareInfo(long configId, String entityNumber, String before, String after) {
        this.configId = configId;
        this.entityNumber = entityNumber;
        this.before = before;
        this.after = after;
    }

    public long getConfigId() {
        return configId;
    }

    @Override
    public String toString() {
        return entityNumber + " #" + configId + ": " + before + " -> " + after;
    }
}
