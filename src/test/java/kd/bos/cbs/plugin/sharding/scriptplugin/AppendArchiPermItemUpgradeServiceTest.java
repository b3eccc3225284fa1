/*
 * Runs AppendArchiPermItemUpgradeService through Host.upgrade. It checks that role 71, which holds
 * item 47150e89000000ac on two archive forms, gains a form-specific item on each: 4715e1f1000000ac
 * on bos_cbs_archi_log and 47156aff000000ac on bos_cbs_archi_sync.
 */
package kd.bos.cbs.plugin.sharding.scriptplugin;

import static kd.bos.cbs.plugin.sharding.ShardingTaskTestSupport.sql;
import static kd.bos.cbs.plugin.sharding.ShardingTaskTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;

class AppendArchiPermItemUpgradeServiceTest {
    @Test
    void holdersOfTheOldArchiveItemGetTheNewOne() {
        Host.start();
        sql("INSERT INTO t_perm_roleperm (froleid, fentitytypeid, fpermitemid) VALUES (71, 'bos_cbs_archi_log', '47150e89000000ac'), "
                + "(71, 'bos_cbs_archi_sync', '47150e89000000ac')");
        // The upgrade must report success before the grants are counted.
        assertTrue(Host.upgrade(AppendArchiPermItemUpgradeService.class.getName()).isSuccess());
        // A count of exactly 1 means each new item is granted once.
        assertEquals(1L, value("SELECT COUNT(*) FROM t_perm_roleperm WHERE froleid = 71 AND fentitytypeid = 'bos_cbs_archi_log' AND fpermitemid = '4715e1f1000000ac'"));
        assertEquals(1L, value("SELECT COUNT(*) FROM t_perm_roleperm WHERE froleid = 71 AND fentitytypeid = 'bos_cbs_archi_sync' AND fpermitemid = '47156aff000000ac'"));
    }
}
