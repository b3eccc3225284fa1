// Stand-in of the host platform's enum kd.bos.archive.enums.ArchiveTaskStatusEnum: the states of
// an archive task.
package kd.bos.archive.enums;

public enum ArchiveTaskStatusEnum {
    EXECUTING("executing");

    private final String key;

    ArchiveTaskStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
