// Stand-in of the host platform's class kd.bos.xdb.service.ShardTaskConfig: settings of the sharding
// tasks (system properties).
package kd.bos.xdb.service;

public final class ShardTaskConfig {
    private ShardTaskConfig() {
    }

    /** The most fast-index fields of an entity: xdb.fastindex.count, 5 by default. */
    public static int getFastIndexCount() {
        return Integer.getInteger("xdb.fastindex.count", 5);
    }
}
