// Stand-in of the host platform's class kd.bos.archive.ArchiveManager: the archive engine's state;
// its Elasticsearch archive databases are the host's mc_es_archive rows.
package kd.bos.archive;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.entity.ArchiveDatabaseEntity;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class ArchiveManager {
    private static final ArchiveManager INSTANCE = new ArchiveManager();

    public static ArchiveManager get() {
        return INSTANCE;
    }

    public List<ArchiveDatabaseEntity> loadESArchiveDatabaseList() {
        List<ArchiveDatabaseEntity> list = new ArrayList<>();
        for (DynamicObject row : Store.load("mc_es_archive", null, "id")) {
            list.add(new ArchiveDatabaseEntity(row.getString("dbname"), row.getString("id")));
        }
        return list;
    }
}
