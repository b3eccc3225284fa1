// Stand-in of the host platform's enum kd.bos.xdb.enums.ShardConfigStatusEnum: a status kept in the sharding engine's
// tables by its key.
package kd.bos.xdb.enums;

public enum ShardConfigStatusEnum {
    DISABLE("0", "未启用"),
    ENABLE("1", "已启用"),
    ENABLING("2", "启用中"),
    DISANLING("3", "还原中"),
    MOVEINDEX("4", "快速索引迁移中"),
    ARCHIVEMOVE("5", "归档迁移中");

    private final String key;
    private final String value;

    ShardConfigStatusEnum(String key, String value) {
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
    public static ShardConfigStatusEnum from(String key) {
        for (ShardConfigStatusEnum e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }
}
