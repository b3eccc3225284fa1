// Stand-in of the host platform's class kd.bos.xdb.repository.ShardDetailRepository: an entity's
// stored shard details; the stand-in engine keeps none (see ShardDetailUpgradUtil).
package kd.bos.xdb.repository;

public final class ShardDetailRepository {
    private static final ShardDetailRepository INSTANCE = new ShardDetailRepository();

    private ShardDetailRepository() {
    }

    public static ShardDetailRepository get() {
        return INSTANCE;
    }

    public void deleteDetail(String entityNumber) {
    }
}
