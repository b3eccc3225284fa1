// Stand-in of the host platform's class kd.bos.archive.repository.ArchiveSplitTaskRepository: the parts
// of an archive task's rows (t_cbs_archi_split_task).
package kd.bos.archive.repository;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ArchiveSplitTaskRepository {
    private static final ArchiveSplitTaskRepository INSTANCE = new ArchiveSplitTaskRepository();

    public static ArchiveSplitTaskRepository get() {
        return INSTANCE;
    }

    public long insertSplitTask(long taskId, long rowCount) {
        long id = DB.genGlobalLongId();
        DB.execute(DBRoute.basedata, "INSERT INTO t_cbs_archi_split_task (fid, ftaskid, frowcount, ftaskstatus) VALUES (?, ?, ?, ?)",
                new Object[]{id, taskId, rowCount, ArchiveTaskStatusEnum.EXECUTING.getKey()});
        return id;
    }

    public void setSplitTaskStatus(long taskId, ArchiveTaskStatusEnum status) {
        DB.update(DBRoute.basedata, "UPDATE t_cbs_archi_split_task SET ftaskstatus = ? WHERE ftaskid = ?", new Object[]{status.getKey(), taskId});
    }

    public void setSplitTaskUnexecuted(long taskId) {
        setSplitTaskStatus(taskId, ArchiveTaskStatusEnum.UNEXECUTED);
    }

    public List<ArchiveSplitTaskEntity> loadSplitTaskList(long taskId) {
        return DB.query(DBRoute.basedata, "SELECT fid FROM t_cbs_archi_split_task WHERE ftaskid = ?", new Object[]{taskId}, rs -> {
            List<ArchiveSplitTaskEntity> list = new ArrayList<>();
            while (rs.next()) {
                list.add(new ArchiveSplitTaskEntity(rs.getLong(1), taskId));
            }
            return list;
        });
    }

    public void deleteSplitTask(long taskId) {
        DB.update(DBRoute.basedata, "DELETE FROM t_cbs_archi_split_task WHERE ftaskid = ?", new Object[]{taskId});
    }
}
