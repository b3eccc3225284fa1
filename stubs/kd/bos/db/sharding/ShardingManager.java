// Stand-in of the host platform's class kd.bos.db.sharding.ShardingManager: tells the cluster's
// nodes that a table's reads and writes are limited (while its rows move) or free again; the
// stand-in host is one node and keeps the limited tables in memory.
package kd.bos.db.sharding;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.standin.Journal;

public final class ShardingManager {
    private static final ShardingManager INSTANCE = new ShardingManager();

    private final Set<String> limited = ConcurrentHashMap.newKeySet();

    private ShardingManager() {
    }

    public static ShardingManager get() {
        return INSTANCE;
    }

    /** Limits (allow false) or frees a table; returns the mark of the notice, kept with the config. */
    public String notifyLimitTableRW(String table, boolean allow) {
        if (allow ? limited.remove(table.toLowerCase()) : limited.add(table.toLowerCase())) {
            Journal.add("table " + table + (allow ? " free" : " limited to no reads and writes"));
        }
        return allow ? "" : table.toLowerCase() + ":rw-limited";
    }

    public boolean isLimited(String table) {
        return limited.contains(table.toLowerCase());
    }
}
