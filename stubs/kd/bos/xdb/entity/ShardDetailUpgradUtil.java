// Stand-in of the host platform's class kd.bos.xdb.entity.ShardDetailUpgradUtil: whether the engine
// keeps each entity's shard details in a table of their own. The stand-in engine reads an entity's
// shards from the database's catalogue, so it keeps none.
package kd.bos.xdb.entity;

public final class ShardDetailUpgradUtil {
    private ShardDetailUpgradUtil() {
    }

    public static boolean isUpgraded() {
        return false;
    }
}
