// Stand-in of the host platform's enum kd.bos.xdb.enums.ShardFastIndexStatusEnum: a status kept in the sharding engine's
// tables by its key.
package kd.bos.xdb.enums;

public enum ShardFastIndexStatusEnum {
    CONFIGURABLE("0", "可配置"),
    ENABLING("1", "启用中"),
    ENABLE("2", "已启用");

    private final String key;
    private final String value;

    ShardFastIndexStatusEnum(String key, String value) {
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
    public static ShardFastIndexStatusEnum from(String key) {
        for (ShardFastIndexStatusEnum e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }
}
