// Stand-in of the host platform's enum kd.bos.archive.enums.ArchiveTaskNodeEnum: the step a task is at, in the order the engine takes them; the key is the name.
package kd.bos.archive.enums;

public enum ArchiveTaskNodeEnum {
    TASKSTART, PKINSERT, TBSTRUCTCHK, DATAMOVE, DATADELETE, TASKEND;

    public String getKey() {
        return name();
    }

    public static ArchiveTaskNodeEnum of(String key) {
        return valueOf(key);
    }
}
