// Stand-in of the host platform's enum kd.bos.xdb.enums.ShardTaskWarningStatusEnum: a status kept in the sharding engine's
// tables by its key.
package kd.bos.xdb.enums;

public enum ShardTaskWarningStatusEnum {
    NORMAL("0", "正常"),
    TIMEOUT("1", "超时");

    private final String key;
    private final String value;

    ShardTaskWarningStatusEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /** The constant of a stored key; null for none. */
    public static ShardTaskWarningStatusEnum from(String key) {
        for (ShardTaskWarningStatusEnum e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }
}
