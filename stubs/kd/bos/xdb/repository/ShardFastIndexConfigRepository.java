// Stand-in of the host platform's class kd.bos.xdb.repository.ShardFastIndexConfigRepository: the
// fast index configs (bos_cbs_shard_fast_index rows); status changes are compare-and-sets that
// return the rows changed.
package kd.bos.xdb.repository;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.bos.xdb.entity.ShardFastIndexConfigEntity;
import kd.bos.xdb.enums.ShardFastIndexStatusEnum;

public class ShardFastIndexConfigRepository {
    private static final String ENTITY = "bos_cbs_shard_fast_index";
    private static final ShardFastIndexConfigRepository INSTANCE = new ShardFastIndexConfigRepository();

    public static ShardFastIndexConfigRepository get() {
        return INSTANCE;
    }

    public ShardFastIndexConfigEntity loadFastIndexConfig(long id) {
        DynamicObject row = Store.loadSingle(id, ENTITY);
        return row == null ? null : new ShardFastIndexConfigEntity(row);
    }

    /** The fast index config of an entity, or null when it has none. */
    public ShardFastIndexConfigEntity loadFastIndexConfig(String entityNumber) {
        List<DynamicObject> rows = Store.load(ENTITY, new QFilter("entitynumber", "=", entityNumber).toArray(), null);
        return rows.isEmpty() ? null : new ShardFastIndexConfigEntity(rows.get(0));
    }

    public int setFastIndexConfigRWMark(long id, String rwMark, ShardFastIndexStatusEnum status) {
        return Store.updateWhere(ENTITY, Collections.singletonMap("rwmark", rwMark),
                new QFilter("id", "=", id), new QFilter("status", "=", status.getKey()));
    }

    public int setFastIndexConfigStatus(long id, ShardFastIndexStatusEnum from, ShardFastIndexStatusEnum to) {
        return Store.updateWhere(ENTITY, Collections.singletonMap("status", to.getKey()),
                new QFilter("id", "=", id), new QFilter("status", "=", from.getKey()));
    }

    /** Puts the fast index back to the last one, keeping the abandoned one as the last. */
    public int resetFastIndex(long id, String lastFastIndex, String fastIndex) {
        Map<String, Object> values = new HashMap<>();
        values.put("fastindex", lastFastIndex);
        values.put("lastfastindex", fastIndex);
        return Store.updateWhere(ENTITY, values, new QFilter("id", "=", id));
    }
}
