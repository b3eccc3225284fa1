// Stand-in of the host platform's class kd.bos.xdb.repository.ShardTaskRepository: the sharding
// tasks (bos_cbs_shard_task rows); each status change is a compare-and-set that returns the rows
// changed.
package kd.bos.xdb.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.ShardTasks;
import kd.bos.standin.Store;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskStatusEnum;

public class ShardTaskRepository {
    private static final ShardTaskRepository INSTANCE = new ShardTaskRepository();

    public static ShardTaskRepository get() {
        return INSTANCE;
    }

    public ShardTaskEntity loadTask(long id) {
        DynamicObject row = Store.loadSingle(id, ShardTasks.TASK);
        return row == null ? null : new ShardTaskEntity(row);
    }

    /** A running or paused task goes back to be run again. */
    public int setTaskUnexecuted(long id) {
        return ShardTasks.setStatus(ShardTasks.TASK, "id", id, ShardTaskStatusEnum.UNEXECUTED,
                ShardTaskStatusEnum.EXECUTING, ShardTaskStatusEnum.PAUSE);
    }

    public int setTaskPause(long id) {
        return ShardTasks.setStatus(ShardTasks.TASK, "id", id, ShardTaskStatusEnum.PAUSE,
                ShardTaskStatusEnum.EXECUTING, ShardTaskStatusEnum.UNEXECUTED);
    }

    public int setTaskContinue(long id) {
        return ShardTasks.setStatus(ShardTasks.TASK, "id", id, ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.PAUSE);
    }

    public int setTaskTerminated(long id) {
        return ShardTasks.setStatus(ShardTasks.TASK, "id", id, ShardTaskStatusEnum.TERMINATED, ShardTasks.UNFINISHED);
    }
}
