/*
 * Runs the AppendBDSyncPermItemUpgradeService upgrade twice over two roles' permission rows for
 * cbs_bdsync_config. It checks that only bdsync-r1, which holds item 47156aff000000ac, gains item
 * 1ZKZZZCHXM4F, and gains it only once.
 */
package kd.bos.cbs.plugin.bdsync.scriptplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.standin.Host;

class AppendBDSyncPermItemUpgradeServiceTest {
    /**
     * Counts one role's rows for one item on cbs_bdsync_config, returning -1 if the count query
     * yields no row.
     */
    static int items(String role, String item) {
        return DB.query(DBRoute.base, "select count(*) from t_perm_roleperm where froleid = ? and fentitytypeid = 'cbs_bdsync_config' and fpermitemid = ?",
                new Object[]{role, item}, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    @Test
    void rolesWithTheViewItemGainTheNewItemOnce() {
        Host.start();
        DB.execute(DBRoute.base, "insert into t_perm_roleperm values ('bdsync-r1', 'cbs_bdsync_config', '47156aff000000ac')");
        DB.execute(DBRoute.base, "insert into t_perm_roleperm values ('bdsync-r2', 'cbs_bdsync_config', '0000')");
        UpgradeResult result = Host.upgrade("AppendBDSyncPermItemUpgradeService");
        assertTrue(result.isSuccess());
        // The second run must add nothing, so bdsync-r1 still has exactly one row of the new item;
        // bdsync-r2, holding a different item, gets none.
        Host.upgrade("AppendBDSyncPermItemUpgradeService");
        assertEquals(1, items("bdsync-r1", "1ZKZZZCHXM4F"));
        assertEquals(0, items("bdsync-r2", "1ZKZZZCHXM4F"));
    }
}
