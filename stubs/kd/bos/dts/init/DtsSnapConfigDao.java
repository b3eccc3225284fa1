// Stand-in of the host platform's class kd.bos.dts.init.DtsSnapConfigDao: the snapshot of each sync
// config as the data-transfer service last synced it (t_dts_syncconfigsnapshot), with its status.
package kd.bos.dts.init;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.syncconfig.SyncConfigCompareInfo;

public class DtsSnapConfigDao {
    public static final DtsSnapConfigDao instance = new DtsSnapConfigDao();
    private static final String COLUMNS = "fentitynumber, fbusinesstype, fdestinationtype, fregion, fenable, fentityfields, ftimingsequence, fmappingrule";

    /** The entity numbers that have sync configs. */
    public Set<String> getEntityNumberSet() {
        return DB.query(DBRoute.basedata, "SELECT DISTINCT fentitynumber FROM T_DTS_DATASYNCCONFIG ORDER BY fentitynumber", rs -> {
            Set<String> set = new LinkedHashSet<>();
            while (rs.next()) {
                set.add(rs.getString(1));
            }
            return set;
        });
    }

    /** The configs that differ from their snapshot. */
    public List<SyncConfigCompareInfo> getDtsConfigChanged() {
        return DB.query(DBRoute.basedata, "SELECT c.fid, c.fentitynumber, " + COLUMNS.replaceAll("(\\w+)", "c.$1") + ", "
                + COLUMNS.replaceAll("(\\w+)", "s.$1") + " FROM T_DTS_DATASYNCCONFIG c JOIN t_dts_syncconfigsnapshot s ON s.fid = c.fid ORDER BY c.fid", rs -> {
                    List<SyncConfigCompareInfo> list = new ArrayList<>();
                    while (rs.next()) {
                        List<String> now = new ArrayList<>();
                        List<String> before = new ArrayList<>();
                        for (int i = 3; i < 11; i++) {
                            now.add(rs.getString(i));
                            before.add(rs.getString(i + 8));
                        }
                        if (!Objects.equals(now, before)) {
                            list.add(new SyncConfigCompareInfo(rs.getLong(1), rs.getString(2), before.toString(), now.toString()));
                        }
                    }
                    return list;
                });
    }

    /** The snapshot's status and message, or null when the config has not been synced. */
    public String[] getStatus(long configId) {
        return DB.query(DBRoute.basedata, "SELECT fstatus, fmessage FROM t_dts_syncconfigsnapshot WHERE fid = ?", new Object[]{configId},
                rs -> rs.next() ? new String[]{rs.getString(1), rs.getString(2)} : null);
    }

    /** Takes the config as it is now as its snapshot, with the sync's status. */
    public void saveSnapshot(long configId, String status, String message) {
        deleteSnapshot(configId);
        DB.execute(DBRoute.basedata, "INSERT INTO t_dts_syncconfigsnapshot (fid, " + COLUMNS + ", fstatus, fmessage, fsynctime) SELECT fid, "
                + COLUMNS + ", ?, ?, NOW() FROM T_DTS_DATASYNCCONFIG WHERE fid = ?", new Object[]{status, message, configId});
    }

    public void deleteSnapshot(long configId) {
        DB.execute(DBRoute.basedata, "DELETE FROM t_dts_syncconfigsnapshot WHERE fid = ?", new Object[]{configId});
    }
}
