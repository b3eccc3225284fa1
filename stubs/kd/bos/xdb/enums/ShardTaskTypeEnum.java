// Stand-in of the host platform's enum kd.bos.xdb.enums.ShardTaskTypeEnum: a status kept in the sharding engine's
// tables by its key.
package kd.bos.xdb.enums;

public enum ShardTaskTypeEnum {
    SHARDENABLE("shardenable", "启用分片"),
    SHARDDISABLE("sharddisable", "还原分片"),
    MOVEINDEX("moveindex", "快速索引迁移"),
    SHARDARCHIVE("shardarchive", "分片归档");

    private final String key;
    private final String value;

    ShardTaskTypeEnum(String key, String value) {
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
    public static ShardTaskTypeEnum from(String key) {
        for (ShardTaskTypeEnum e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }
}
