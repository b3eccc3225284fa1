// Stand-in of the host platform's class kd.bos.dts.log.query.SyncStatistics: a time window's counts
// of the sync log.
package kd.bos.dts.log.query;

public class SyncStatistics {
    private final long sendedTotal;
    private final long syncedTotal;
    private final long insert;
    private final long update;
    private final long delete;
    private final long avgDelay;

    public SyncStatistics(long sendedTotal, long syncedTotal, long insert, long update, long delete, long avgDelay) {
        this.sendedTotal = sendedTotal;
        this.syncedTotal = syncedTotal;
        this.insert = insert;
        this.update = update;
        this.delete = delete;
        this.avgDelay = avgDelay;
    }

    public long getSendedTotal() {
        return sendedTotal;
    }

    public long getSyncedTotal() {
        return syncedTotal;
    }

    public long getInsert() {
        return insert;
    }

    public long getUpdate() {
        return update;
    }

    public long getDelete() {
        return delete;
    }

    public long getAvgDelay() {
        return avgDelay;
    }
}
