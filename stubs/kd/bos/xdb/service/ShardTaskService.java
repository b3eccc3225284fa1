// Stand-in of the host platform's class kd.bos.xdb.service.ShardTaskService: the sharding task
// service. A submitted change wakes the task executor (kd.bos.standin.ShardTasks) at its next run.
package kd.bos.xdb.service;

import java.util.ArrayList;
import java.util.List;

public class ShardTaskService {
    private static final ShardTaskService INSTANCE = new ShardTaskService();
    private final List<String> changes = new ArrayList<>();

    public static ShardTaskService get() {
        return INSTANCE;
    }

    /** The name of the lock that a node running an entity's sharding task holds. */
    public static String getShardTaskLockKey(String accountId, String entityName) {
        return "/xdbsharding/task_dispatch/" + accountId + "/" + entityName;
    }

    public synchronized void submitChangeTask(String key) {
        changes.add(key);
    }

    /** The changes submitted since the last call, which are then forgotten. */
    public synchronized List<String> takeChanges() {
        List<String> taken = new ArrayList<>(changes);
        changes.clear();
        return taken;
    }
}
