// Stand-in of the host platform's enum kd.bos.archive.enums.ArchiveConfigMovingTypeEnum: what a
// rule does with the data (archive, clear, sync).
package kd.bos.archive.enums;

public enum ArchiveConfigMovingTypeEnum {
    ARCHIVE("0"), CLEAR("1"), SYNC("2");

    private final String key;

    ArchiveConfigMovingTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
