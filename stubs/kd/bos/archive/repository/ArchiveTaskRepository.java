// Stand-in of the host platform's class kd.bos.archive.repository.ArchiveTaskRepository: the archive
// tasks (t_cbs_archi_task) and their status changes.
package kd.bos.archive.repository;

import java.util.Date;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ArchiveTaskRepository {
    private static final ArchiveTaskRepository INSTANCE = new ArchiveTaskRepository();

    public static ArchiveTaskRepository get() {
        return INSTANCE;
    }

    /** Adds an unexecuted task at its start. */
    public long insertTask(String entityNumber, long configId, long schemaId, ArchiveTaskTypeEnum type) {
        long id = DB.genGlobalLongId();
        DB.execute(DBRoute.basedata, "INSERT INTO t_cbs_archi_task (fid, fentitynumber, fconfigid, fschemaid, ftasktype, ftaskstatus, "
                + "ftasknode, fparentid, fbarriercount, fretrycount, fcreatetime) VALUES (?, ?, ?, ?, ?, ?, ?, 0, 0, 0, ?)",
                new Object[]{id, entityNumber, configId, schemaId, type.getKey(), ArchiveTaskStatusEnum.UNEXECUTED.getKey(),
                        ArchiveTaskNodeEnum.TASKSTART.getKey(), new Date()});
        return id;
    }

    public ArchiveTaskEntity loadTask(long id) {
        return DB.query(DBRoute.basedata, "SELECT fid, fentitynumber, fconfigid, fparentid, ftaskstatus, ftasktype, ftasknode "
                + "FROM t_cbs_archi_task WHERE fid = ?", new Object[]{id}, rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    ArchiveTaskEntity task = new ArchiveTaskEntity();
                    task.setId(rs.getLong(1));
                    task.setEntitynumber(rs.getString(2));
                    task.setConfigid(rs.getLong(3));
                    task.setParentid(rs.getLong(4));
                    task.setTaskstatus(ArchiveTaskStatusEnum.of(rs.getString(5)));
                    task.setTasktype(ArchiveTaskTypeEnum.of(rs.getString(6)));
                    task.setTasknode(ArchiveTaskNodeEnum.of(rs.getString(7)));
                    return task;
                });
    }

    /** A failed or executing task back to unexecuted; the count of rows changed. */
    public int setTaskUnexecuted(long id) {
        return DB.update(DBRoute.basedata, "UPDATE t_cbs_archi_task SET ftaskstatus = ? WHERE fid = ? AND ftaskstatus IN (?, ?)",
                new Object[]{ArchiveTaskStatusEnum.UNEXECUTED.getKey(), id, ArchiveTaskStatusEnum.FAILED.getKey(),
                        ArchiveTaskStatusEnum.EXECUTING.getKey()});
    }

    public void updateTaskRetryInfo(int retryCount, long id) {
        DB.update(DBRoute.basedata, "UPDATE t_cbs_archi_task SET fretrycount = ? WHERE fid = ?", new Object[]{retryCount, id});
    }

    /** A failed task to terminated; the count of rows changed. */
    public int setTaskTerminated(long id) {
        return setNextTaskstatus(id, ArchiveTaskStatusEnum.FAILED, ArchiveTaskStatusEnum.TERMINATED);
    }

    public int setNextTaskstatus(long id, ArchiveTaskStatusEnum from, ArchiveTaskStatusEnum to) {
        return DB.update(DBRoute.basedata, "UPDATE t_cbs_archi_task SET ftaskstatus = ?, fendtime = ? WHERE fid = ? AND ftaskstatus = ?",
                new Object[]{to.getKey(), new Date(), id, from.getKey()});
    }

    public void setTasknode(long id, ArchiveTaskNodeEnum node) {
        DB.update(DBRoute.basedata, "UPDATE t_cbs_archi_task SET ftasknode = ? WHERE fid = ?", new Object[]{node.getKey(), id});
    }

    /** A task that failed: its status, its retry count one up and the error. */
    public void setTaskFailed(long id, String message) {
        DB.update(DBRoute.basedata, "UPDATE t_cbs_archi_task SET ftaskstatus = ?, fretrycount = fretrycount + 1, fmessage = ?, fendtime = ? "
                + "WHERE fid = ?", new Object[]{ArchiveTaskStatusEnum.FAILED.getKey(), message, new Date(), id});
    }

    public void decrBarriercount(long parentId) {
        DB.update(DBRoute.basedata, "UPDATE t_cbs_archi_task SET fbarriercount = fbarriercount - 1 WHERE fid = ?", new Object[]{parentId});
    }
}
