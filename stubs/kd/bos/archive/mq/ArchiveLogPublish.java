// Stand-in of the host platform's class kd.bos.archive.mq.ArchiveLogPublish: the host queues archive log
// entries; the stand-in writes them straight to the archive log (t_cbs_archi_log).
package kd.bos.archive.mq;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ArchiveLogPublish {
    private static final ArchiveLogPublish INSTANCE = new ArchiveLogPublish();

    public static ArchiveLogPublish get() {
        return INSTANCE;
    }

    public void publishLog(long taskId, String entityNumber, String message, String logType) {
        DB.execute(DBRoute.basedata, "INSERT INTO t_cbs_archi_log (fid, ftaskid, fentitynumber, fmessage, flogtype, fcreatetime) "
                + "VALUES (?, ?, ?, ?, ?, ?)", new Object[]{DB.genGlobalLongId(), taskId, entityNumber, message, logType, new Date()});
    }
}
