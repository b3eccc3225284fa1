// Stand-in of the host platform's class kd.bos.archive.service.ArchiveService: the archive engine's
// service. A scheme's schedule adds a task per enabled rule; the engine (ArchiveTaskExecutor) runs them.
package kd.bos.archive.service;

import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.task.ArchiveTaskExecutor;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Journal;
import kd.bos.standin.Store;

public class ArchiveService {
    private static final ArchiveService INSTANCE = new ArchiveService();
    private static final ArchiveTaskTypeEnum[] TYPES = {ArchiveTaskTypeEnum.ARCHIVE, ArchiveTaskTypeEnum.DATACLEAN, ArchiveTaskTypeEnum.DATASYNC};

    public static ArchiveService get() {
        return INSTANCE;
    }

    /** The engine re-reads its configuration: it looks for tasks to run at once. */
    public void submitChangeTask(String key) {
        ArchiveTaskExecutor.get().wakeUp();
    }

    /** Adds an unexecuted task for each enabled rule of the scheme, of the scheme's kind (movingtype 0, 1, 2). */
    public static void scheduleArchiveTask(long schemaId) {
        DynamicObject schema = Store.loadSingle(schemaId, "bos_cbs_archi_schema");
        if (schema == null) {
            return;
        }
        ArchiveTaskTypeEnum type = TYPES[Integer.parseInt(schema.getString("movingtype"))];
        for (DynamicObject entry : schema.getDynamicObjectCollection("entryentity")) {
            DynamicObject config = entry.getDynamicObject("config");
            if (config != null && "1".equals(config.getString("enable"))) {
                long id = ArchiveTaskRepository.get().insertTask(config.getString("entitynumber"), (Long) config.getPkValue(), schemaId, type);
                Journal.add("archive task " + id + " added for rule " + config.getString("number"));
            }
        }
        ArchiveTaskExecutor.get().wakeUp();
    }

    public static String getArchiveTaskLockKey(String accountId, String entityNumber) {
        return "archive/task/" + accountId + "/" + entityNumber;
    }

    /** Whether an entity is a log entity (the setting archive.log.entities, a comma-separated list). */
    public static boolean isLogEntity(String entityNumber) {
        return ("," + System.getProperty("archive.log.entities", "") + ",").contains("," + entityNumber + ",");
    }
}
