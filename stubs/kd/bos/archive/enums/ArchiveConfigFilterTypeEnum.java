// Stand-in of the host platform's enum kd.bos.archive.enums.ArchiveConfigFilterTypeEnum: how an
// archive rule's condition is given.
package kd.bos.archive.enums;

public enum ArchiveConfigFilterTypeEnum {
    BILL("bill"), CUSTOM("custom"), ELASTICSEARCH("es");

    private final String key;

    ArchiveConfigFilterTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
