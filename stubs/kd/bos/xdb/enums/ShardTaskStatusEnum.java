// Stand-in of the host platform's enum kd.bos.xdb.enums.ShardTaskStatusEnum: a status kept in the sharding engine's
// tables by its key.
package kd.bos.xdb.enums;

public enum ShardTaskStatusEnum {
    UNEXECUTED("0", "未执行"),
    EXECUTING("1", "执行中"),
    SUCCESS("2", "成功"),
    FAILED("3", "失败"),
    PAUSE("4", "暂停"),
    TERMINATED("5", "已终止");

    private final String key;
    private final String value;

    ShardTaskStatusEnum(String key, String value) {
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
    public static ShardTaskStatusEnum from(String key) {
        for (ShardTaskStatusEnum e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }
}
