// Stand-in of the host platform's class kd.bos.xdb.context.XDBContext: while open on a thread, its
// listeners hear how the engine shards each statement that the thread runs.
package kd.bos.xdb.context;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.engine.ShardingResult;

public class XDBContext implements AutoCloseable {
    private static final ThreadLocal<XDBContext> CURRENT = new ThreadLocal<>();

    private final XDBContext outer;
    private final List<ShardingListener> listeners = new ArrayList<>();

    public XDBContext() {
        outer = CURRENT.get();
        CURRENT.set(this);
    }

    public interface ShardingListener {
        void onSharding(ShardingResult[] results);
    }

    public void addShardingListener(ShardingListener listener) {
        listeners.add(listener);
    }

    /** Tells the listeners of the thread's open contexts how a statement was sharded. */
    public static void fireSharding(ShardingResult result) {
        for (XDBContext ctx = CURRENT.get(); ctx != null; ctx = ctx.outer) {
            for (ShardingListener l : ctx.listeners) {
                l.onSharding(new ShardingResult[]{result});
            }
        }
    }

    @Override
    public void close() {
        CURRENT.set(outer);
    }
}
