// Stand-in of the host platform's class kd.bos.xdb.repository.ShardSplitTaskRepository: the split
// tasks of a task, one a sharding table (bos_cbs_shard_splittask).
package kd.bos.xdb.repository;

import kd.bos.standin.ShardTasks;
import kd.bos.xdb.enums.ShardTaskStatusEnum;

public class ShardSplitTaskRepository {
    private static final ShardSplitTaskRepository INSTANCE = new ShardSplitTaskRepository();

    public static ShardSplitTaskRepository get() {
        return INSTANCE;
    }

    public int setSplitTaskUnexecuted(long taskId) {
        return ShardTasks.setStatus(ShardTasks.SPLIT, "task", taskId, ShardTaskStatusEnum.UNEXECUTED,
                ShardTaskStatusEnum.EXECUTING, ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.FAILED);
    }

    public int setSplitTaskPause(long taskId) {
        return ShardTasks.setStatus(ShardTasks.SPLIT, "task", taskId, ShardTaskStatusEnum.PAUSE,
                ShardTaskStatusEnum.EXECUTING, ShardTaskStatusEnum.UNEXECUTED);
    }

    public int setSplitTaskContinue(long taskId) {
        return ShardTasks.setStatus(ShardTasks.SPLIT, "task", taskId, ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.PAUSE);
    }

    public int setSplitTaskTerminated(long taskId) {
        return ShardTasks.setStatus(ShardTasks.SPLIT, "task", taskId, ShardTaskStatusEnum.TERMINATED, ShardTasks.UNFINISHED);
    }
}
