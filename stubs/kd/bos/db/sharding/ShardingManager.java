// Stand-in of the host platform's class kd.bos.db.sharding.ShardingManager: the relay notices the
// sharding engine sends to the cluster, kept as in-process state. A read/write limit of a table gets
// a new mark, which every node of the cluster has to confirm (see DBTableRWNotifier).
package kd.bos.db.sharding;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.standin.Journal;

public class ShardingManager {
    private static final ShardingManager INSTANCE = new ShardingManager();
    private final AtomicLong marks = new AtomicLong();
    /** Table to the mark of its last read/write notice. */
    private final Map<String, String> rwMarks = new ConcurrentHashMap<>();
    /** Table to whether reads and writes are limited. */
    private final Map<String, Boolean> limited = new ConcurrentHashMap<>();
    private final Map<String, Boolean> paused = new ConcurrentHashMap<>();

    public static ShardingManager get() {
        return INSTANCE;
    }

    /** Limits reads and writes of a table (or lifts the limit) across the cluster; returns the notice's mark. */
    public String notifyLimitTableRW(String table, boolean release) {
        String mark = table.toLowerCase() + "#" + marks.incrementAndGet();
        rwMarks.put(table.toLowerCase(), mark);
        limited.put(table.toLowerCase(), !release);
        Journal.add("notice: table " + table + (release ? " read/write restored" : " read/write limited") + ", mark " + mark);
        return mark;
    }

    public void notifyLimitTaskPaused(boolean pause, String table) {
        paused.put(table.toLowerCase(), pause);
        Journal.add("notice: task of " + table + (pause ? " paused" : " resumed"));
    }

    public void notifyReloadShardingConfig(String entityNumber) {
        Journal.add("notice: reload the sharding config of " + entityNumber);
    }

    /** Whether this mark was sent by this node (which confirms its own notices at once). */
    public boolean isSent(String table, String mark) {
        return mark != null && mark.startsWith(table.toLowerCase() + "#") && Long.parseLong(mark.substring(mark.indexOf('#') + 1)) <= marks.get();
    }

    public boolean isLimited(String table) {
        return limited.getOrDefault(table.toLowerCase(), false);
    }

    public boolean isPaused(String table) {
        return paused.getOrDefault(table.toLowerCase(), false);
    }
}
