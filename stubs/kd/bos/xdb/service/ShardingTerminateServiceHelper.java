// Stand-in of the host platform's class kd.bos.xdb.service.ShardingTerminateServiceHelper: drops the
// intermediate tables a terminated task leaves (see kd.bos.standin.ShardTasks).
package kd.bos.xdb.service;

import kd.bos.standin.ShardTasks;
import kd.bos.xdb.entity.ShardTaskEntity;

public class ShardingTerminateServiceHelper {
    public static void dropShardingProcessTable(ShardTaskEntity task) {
        ShardTasks.dropProcessTables(task.getId());
    }

    public static void dropMoveIndexProcessTable(ShardTaskEntity task) {
        ShardTasks.dropProcessTables(task.getId());
    }

    public static void dropArchiveMoveProcessTable(ShardTaskEntity task) {
        ShardTasks.dropProcessTables(task.getId());
    }
}
