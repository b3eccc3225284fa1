// Stand-in of the host platform's interface kd.bos.bdsync.BDSync: the base-data sync engine, which
// copies an entity's tables (main, entries and relation tables) to another business database.
package kd.bos.bdsync;

import java.util.List;

import kd.bos.db.DBRoute;

public interface BDSync {
    DBSyncStatusMsg getBDSyncStatusMsg(String entityNumber, DBRoute targetRoute);

    BDSyncCheckMsg check(String entityNumber, DBRoute targetRoute);

    void repairErrorRow(String entityNumber, DBRoute targetRoute, List<ErrorRowInfo> errorRows);

    void reSync(String entityNumber, DBRoute targetRoute);
}
