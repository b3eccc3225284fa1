// Stand-in of the host platform's class kd.bos.archive.repository.ArchiveSubTaskRepository: the table
// steps of an archive task or its parts (t_cbs_archi_sub_task).
package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ArchiveSubTaskRepository {
    private static final ArchiveSubTaskRepository INSTANCE = new ArchiveSubTaskRepository();

    public static ArchiveSubTaskRepository get() {
        return INSTANCE;
    }

    public void insertSubTask(long taskId, String tableName, ArchiveTaskStatusEnum status) {
        DB.execute(DBRoute.basedata, "INSERT INTO t_cbs_archi_sub_task (fid, ftaskid, ftablename, ftaskstatus) VALUES (?, ?, ?, ?)",
                new Object[]{DB.genGlobalLongId(), taskId, tableName, status.getKey()});
    }

    /** The sub tasks of these tasks or split tasks back to unexecuted. */
    public void setSubTaskUnexecuted(List<Long> taskIds) {
        for (Long id : taskIds) {
            DB.update(DBRoute.basedata, "UPDATE t_cbs_archi_sub_task SET ftaskstatus = ? WHERE ftaskid = ?",
                    new Object[]{ArchiveTaskStatusEnum.UNEXECUTED.getKey(), id});
        }
    }
}
