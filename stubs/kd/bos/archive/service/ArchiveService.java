// Stand-in of the host platform's class kd.bos.archive.service.ArchiveService: the archive
// service's facts about entities; log entities are named by the setting archive.log.entities.
package kd.bos.archive.service;

import java.util.Arrays;

public class ArchiveService {
    /** Whether the entity is a log entity (one of the comma-separated archive.log.entities). */
    public static boolean isLogEntity(String entityNumber) {
        return Arrays.asList(System.getProperty("archive.log.entities", "").split("\\s*,\\s*")).contains(entityNumber);
    }

    /** The key of the lock that an archive task of the account and entity holds. */
    public static String getArchiveTaskLockKey(String accountId, String entityNumber) {
        return "archive/task/" + accountId + "/" + entityNumber;
    }
}
