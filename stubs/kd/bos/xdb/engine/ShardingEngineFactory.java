// Stand-in of the host platform's class kd.bos.xdb.engine.ShardingEngineFactory: the engine that
// shards statements.
package kd.bos.xdb.engine;

public final class ShardingEngineFactory {
    private static final ShardingEngine ENGINE = new ShardingEngine();

    private ShardingEngineFactory() {
    }

    public static ShardingEngine get() {
        return ENGINE;
    }
}
