// Stand-in of the host platform's class kd.bos.archive.ArchiveManager: the archive engine's state;
// a rule's run has ended unless one of its tasks (bos_cbs_archi_task) is executing.
package kd.bos.archive;

import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ArchiveManager {
    private static final ArchiveManager INSTANCE = new ArchiveManager();

    public static ArchiveManager get() {
        return INSTANCE;
    }

    public boolean checkConfigEnd(Long configId) {
        return !ORM.create().exists("bos_cbs_archi_task", new QFilter[]{new QFilter("configid", "=", configId),
                new QFilter("taskstatus", "=", ArchiveTaskStatusEnum.EXECUTING.getKey())});
    }
}
