// Stand-in of the host platform's enum kd.bos.xdb.enums.ShardConfigStatusEnum: the status of a
// sharding config, stored by its key in bos_cbs_shard_config.configstatus.
package kd.bos.xdb.enums;

public enum ShardConfigStatusEnum {
    DISABLE("0"), ENABLE("1"), ENABLING("2"), DISANLING("3"), MOVEINDEX("4"), ARCHIVEMOVE("5");

    private final String key;

    ShardConfigStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The status of a stored key, or null for none. */
    public static ShardConfigStatusEnum from(String key) {
        for (ShardConfigStatusEnum e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }
}
