// Stand-in of the host platform's enum kd.bos.xdb.enums.ShardTaskNodeEnum: a status kept in the sharding engine's
// tables by its key.
package kd.bos.xdb.enums;

public enum ShardTaskNodeEnum {
    CLUSTERTBLOCK("1", "集群锁表"),
    DATAMOVE("2", "数据迁移"),
    CLUSTERTBUNLOCK("3", "集群解锁");

    private final String key;
    private final String value;

    ShardTaskNodeEnum(String key, String value) {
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
    public static ShardTaskNodeEnum from(String key) {
        for (ShardTaskNodeEnum e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }
}
