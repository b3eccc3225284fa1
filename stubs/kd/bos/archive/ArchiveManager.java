// Stand-in of the host platform's class kd.bos.archive.ArchiveManager: the archive engine's state;
// its Elasticsearch archive databases are the host's mc_es_archive rows; a rule's run has ended
// unless one of its tasks is executing.
package kd.bos.archive;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.entity.ArchiveDatabaseEntity;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class ArchiveManager {
    private static final ArchiveManager INSTANCE = new ArchiveManager();

    public static ArchiveManager get() {
        return INSTANCE;
    }

    /** Whether the rule's run has ended: none of its tasks (bos_cbs_archi_task) is executing. */
    public boolean checkConfigEnd(Long configId) {
        return !ORM.create().exists("bos_cbs_archi_task", new QFilter[]{new QFilter("configid", "=", configId),
                new QFilter("taskstatus", "=", ArchiveTaskStatusEnum.EXECUTING.getKey())});
    }

    public List<ArchiveDatabaseEntity> loadESArchiveDatabaseList() {
        List<ArchiveDatabaseEntity> list = new ArrayList<>();
        for (DynamicObject row : Store.load("mc_es_archive", null, "id")) {
            list.add(new ArchiveDatabaseEntity(row.getString("dbname"), row.getString("id")));
        }
        return list;
    }
}
