// Stand-in of the host platform's class kd.bos.archive.entity.ArchiveSplitTaskEntity: a part of an
// archive task's rows (t_cbs_archi_split_task).
package kd.bos.archive.entity;

public class ArchiveSplitTaskEntity {
    private final long id;
    private final long taskId;

    public ArchiveSplitTaskEntity(long id, long taskId) {
        this.id = id;
        this.taskId = taskId;
    }

    public long getId() {
        return id;
    }

    public long getTaskId() {
        return taskId;
    }
}
