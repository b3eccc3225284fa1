/*
 * Checks the operation-data collector in two ways. Through Host.collectData with seeded
 * quick-search configs, it asserts that every map is tagged with department CBS and carries DB,
 * Redis and QuickSearch scenes. Called directly on CbsDataCollectServiceImpl, it checks that an
 * entry with an empty scene cuts short only its own provider.
 */
package kd.bos.cbs.plugin.operationcollect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.standin.Host;

class CbsDataCollectServiceImplTest {
    /**
     * Keeps the maps whose business_scene equals the given scene; the result may be empty, so a
     * caller that calls get(0) fails when the scene is absent.
     */
    private static List<Map<String, Object>> scene(List<Map<String, Object>> maps, String scene) {
        return maps.stream().filter(m -> scene.equals(m.get("business_scene"))).collect(Collectors.toList());
    }

    @Test
    void hostCollectionReturnsTaggedMapsOfEveryProvider() {
        Host.start();
        // Seeds one metadata row for bd_material, an enabled config for it and a disabled config
        // for bd_customer, which has no metadata row.
        DB.execute(DBRoute.basedata, "insert into t_meta_entityobject (fid, fnumber) values (?, ?)", new Object[]{"bd_material", "bd_material"});
        DB.execute(DBRoute.basedata, "insert into t_cbs_qs_config (fid, fentitynumber, fenable) values (?, ?, ?)", new Object[]{1L, "bd_material", "1"});
        DB.execute(DBRoute.basedata, "insert into t_cbs_qs_config (fid, fentitynumber, fenable) values (?, ?, ?)", new Object[]{2L, "bd_customer", "0"});
        List<Map<String, Object>> maps;
        try {
            maps = Host.collectData();
        } finally {
            // configs of entities without metadata would break every later quick-search form
            DB.execute(DBRoute.basedata, "delete from t_cbs_qs_config where fid in (1, 2)");
            DB.execute(DBRoute.basedata, "delete from t_meta_entityobject where fid = 'bd_material'");
        }

        assertTrue(maps.stream().allMatch(m -> "CBS".equals(m.get("department"))));
        Map<String, Object> db = scene(maps, "DB").get(0);
        assertEquals("H2", db.get("type"));
        assertTrue(((String) db.get("version")).startsWith("H2@"));
        assertEquals(2, scene(maps, "Redis").size());
        // Only bd_material is listed, printed in list form.
        assertEquals("[bd_material]", scene(maps, "QuickSearch").get(0).get("entityNumbers"));
        assertEquals("false", scene(maps, "QuickSearch").get(0).get("isEnable"));
    }

    @Test
    void entryWithoutSceneSkipsTheRestOfItsProviderOnly() {
        List<Map<String, Object>> maps = new CbsDataCollectServiceImpl().collectBatchData();
        // Entries before the empty scene are kept, entries after it are dropped, and another
        // provider's MQ scene still appears.
        assertEquals(1, scene(maps, "BeforeBroken").size());
        assertTrue(scene(maps, "AfterBroken").isEmpty());
        assertFalse(scene(maps, "MQ").isEmpty());
    }
}
