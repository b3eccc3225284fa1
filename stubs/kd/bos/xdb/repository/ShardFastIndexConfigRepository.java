// Stand-in of the host platform's class kd.bos.xdb.repository.ShardFastIndexConfigRepository: reads
// the fast-index configs (bos_cbs_shard_fast_index).
package kd.bos.xdb.repository;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.entity.ShardFastIndexConfigEntity;
import kd.bos.xdb.enums.ShardFastIndexStatusEnum;
import kd.bos.xdb.hint.NoShardingHint;

public final class ShardFastIndexConfigRepository {
    private static final ShardFastIndexConfigRepository INSTANCE = new ShardFastIndexConfigRepository();

    private ShardFastIndexConfigRepository() {
    }

    public static ShardFastIndexConfigRepository get() {
        return INSTANCE;
    }

    /** The entity's fast-index config; null when it has none. */
    public ShardFastIndexConfigEntity loadFastIndexConfig(String entityNumber) {
        return DB.query(DBRoute.basedata, NoShardingHint.genNoShardingSQL("SELECT fstatus FROM t_cbs_shard_fast_index WHERE fentitynumber = ?"),
                new Object[]{entityNumber}, rs -> rs.next() ? new ShardFastIndexConfigEntity(entityNumber, ShardFastIndexStatusEnum.from(rs.getString(1))) : null);
    }
}
