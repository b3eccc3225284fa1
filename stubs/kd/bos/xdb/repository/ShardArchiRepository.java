// Stand-in of the host platform's class kd.bos.xdb.repository.ShardArchiRepository: an entity's
// archive info of the sharding engine (bos_cbs_shard_archi, where the platform describes it).
package kd.bos.xdb.repository;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.standin.Metadata;
import kd.bos.xdb.hint.NoShardingHint;

public final class ShardArchiRepository {
    private static final ShardArchiRepository INSTANCE = new ShardArchiRepository();

    private ShardArchiRepository() {
    }

    public static ShardArchiRepository get() {
        return INSTANCE;
    }

    /** Removes the entity's archive info. */
    public void clearArchi(String entityNumber) {
        if (Metadata.exists("bos_cbs_shard_archi")) {
            String table = EntityMetadataCache.getDataEntityType("bos_cbs_shard_archi").getAlias();
            DB.update(DBRoute.basedata, NoShardingHint.genNoShardingSQL("DELETE FROM " + table + " WHERE fentitynumber = ?"), new Object[]{entityNumber});
        }
    }
}
