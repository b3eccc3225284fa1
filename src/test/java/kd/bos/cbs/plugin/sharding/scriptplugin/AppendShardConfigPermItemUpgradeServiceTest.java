/*
 * Runs AppendShardConfigPermItemUpgradeService through Host.upgrade and checks the grants it adds.
 * A role holding 47150e89000000ac on bos_cbs_shard_config gains five items. A role holding it on
 * bos_cbs_shard_metric gains one. Both roles' rows are deleted at the end.
 */
package kd.bos.cbs.plugin.sharding.scriptplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.cbs.plugin.sharding.ShardingTestSupport;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.standin.Host;

class AppendShardConfigPermItemUpgradeServiceTest {
    @Test
    void holdersOfTheConfigItemGetTheShardItems() {
        Host.start();
        // Values follow the table's column order: role, form, then permission item.
        DB.update(DBRoute.base, "insert into t_perm_roleperm values ('shardadmin', 'bos_cbs_shard_config', '47150e89000000ac')", null);
        DB.update(DBRoute.base, "insert into t_perm_roleperm values ('metricadmin', 'bos_cbs_shard_metric', '47150e89000000ac')", null);
        UpgradeResult result = Host.upgrade(AppendShardConfigPermItemUpgradeService.class.getName());
        assertTrue(result.isSuccess());
        // The original item is excluded so only added grants are compared, and ordering by
        // fpermitemid fixes the list order.
        assertEquals(Arrays.asList("3E9DDG0OTOPX", "3E9JAL7CS1BN", "3E9JCSIOIO7Z", "3E9JFD1KT9TH", "3E9JIQ6MOQVT"),
                ShardingTestSupport.column("select fpermitemid from t_perm_roleperm where froleid = 'shardadmin' and fpermitemid <> '47150e89000000ac'"
                        + " order by fpermitemid"));
        assertEquals(Arrays.asList("4715e1f1000000ac"),
                ShardingTestSupport.column("select fpermitemid from t_perm_roleperm where froleid = 'metricadmin' and fpermitemid <> '47150e89000000ac'"));
        // Removes every row of both roles so the grants do not stay behind for other tests.
        DB.update(DBRoute.base, "delete from t_perm_roleperm where froleid in ('shardadmin', 'metricadmin')", null);
    }
}
