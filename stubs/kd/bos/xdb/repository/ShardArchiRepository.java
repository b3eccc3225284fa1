// Stand-in of the host platform's class kd.bos.xdb.repository.ShardArchiRepository: the sharding
// archive configs (bos_cbs_shard_archi rows); status changes are compare-and-sets that return the
// rows changed.
package kd.bos.xdb.repository;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.bos.xdb.entity.ShardArchiEntity;
import kd.bos.xdb.enums.ShardArchiStatusEnum;

public class ShardArchiRepository {
    private static final String ENTITY = "bos_cbs_shard_archi";
    private static final ShardArchiRepository INSTANCE = new ShardArchiRepository();

    public static ShardArchiRepository get() {
        return INSTANCE;
    }

    public ShardArchiEntity loadShardArchi(long id) {
        DynamicObject row = Store.loadSingle(id, ENTITY);
        return row == null ? null : new ShardArchiEntity(row);
    }

    public int setShardArchiRWMark(long id, String rwMark, ShardArchiStatusEnum status) {
        return Store.updateWhere(ENTITY, Collections.singletonMap("rwmark", rwMark),
                new QFilter("id", "=", id), new QFilter("status", "=", status.getKey()));
    }

    public int setShardArchiStatus(long id, ShardArchiStatusEnum from, ShardArchiStatusEnum to) {
        return Store.updateWhere(ENTITY, Collections.singletonMap("status", to.getKey()),
                new QFilter("id", "=", id), new QFilter("status", "=", from.getKey()));
    }

    /** Removes the archive configs of an entity. */
    public void clearArchi(String entityNumber) {
        for (DynamicObject row : Store.load(ENTITY, new QFilter("entitynumber", "=", entityNumber).toArray(), null)) {
            Store.delete(ENTITY, new Object[]{row.getPkValue()});
        }
    }
}
