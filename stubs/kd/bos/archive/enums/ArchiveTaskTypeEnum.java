// Stand-in of the host platform's enum kd.bos.archive.enums.ArchiveTaskTypeEnum: what a task does; the key is the name.
package kd.bos.archive.enums;

public enum ArchiveTaskTypeEnum {
    ARCHIVE, UNARCHIVE, DATACLEAN, DATASYNC, ARCHIVESYNC;

    public String getKey() {
        return name();
    }

    public static ArchiveTaskTypeEnum of(String key) {
        return valueOf(key);
    }
}
