// Stand-in of the host platform's class kd.bos.xdb.repository.ShardProgressRepository: the progress
// rows of a task, one a sharding table (bos_cbs_shard_progress).
package kd.bos.xdb.repository;

import kd.bos.standin.ShardTasks;
import kd.bos.xdb.enums.ShardTaskStatusEnum;

public class ShardProgressRepository {
    private static final ShardProgressRepository INSTANCE = new ShardProgressRepository();

    public static ShardProgressRepository get() {
        return INSTANCE;
    }

    public int setProgressUnexecuted(long taskId) {
        return ShardTasks.setStatus(ShardTasks.PROGRESS, "task", taskId, ShardTaskStatusEnum.UNEXECUTED,
                ShardTaskStatusEnum.EXECUTING, ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.FAILED);
    }

    public int setProgressPause(long taskId) {
        return ShardTasks.setStatus(ShardTasks.PROGRESS, "task", taskId, ShardTaskStatusEnum.PAUSE,
                ShardTaskStatusEnum.EXECUTING, ShardTaskStatusEnum.UNEXECUTED);
    }

    public int setProgressContinue(long taskId) {
        return ShardTasks.setStatus(ShardTasks.PROGRESS, "task", taskId, ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.PAUSE);
    }

    public int setProgressTerminated(long taskId) {
        return ShardTasks.setStatus(ShardTasks.PROGRESS, "task", taskId, ShardTaskStatusEnum.TERMINATED, ShardTasks.UNFINISHED);
    }
}
