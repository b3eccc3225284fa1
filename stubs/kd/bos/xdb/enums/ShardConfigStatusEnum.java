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

    /** The status as the config form names it. */
    public String getValue() {
        switch (this) {
            case DISABLE:
                return "未启用";
            case ENABLE:
                return "已启用";
            case ENABLING:
                return "启用中";
            case DISANLING:
                return "还原中";
            case MOVEINDEX:
                return "快速索引迁移中";
            default:
                return "归档迁移中";
        }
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
