// Stand-in of the host platform's enum kd.bos.archive.enums.ArchiveTaskStatusEnum: a task's status; the key is the name in lower case.
package kd.bos.archive.enums;

public enum ArchiveTaskStatusEnum {
    UNEXECUTED, EXECUTING, FINISHED, FAILED, TERMINATED;

    public String getKey() {
        return name().toLowerCase();
    }

    public static ArchiveTaskStatusEnum of(String key) {
        return valueOf(key.toUpperCase());
    }
}
