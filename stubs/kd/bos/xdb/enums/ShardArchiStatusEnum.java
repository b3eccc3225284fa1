// Stand-in of the host platform's enum kd.bos.xdb.enums.ShardArchiStatusEnum: the status of a
// sharding archive config, kept by its key (its ENABLING is the fast index's).
package kd.bos.xdb.enums;

public enum ShardArchiStatusEnum {
    CONFIGURABLE("0"), ENABLING("1"), ENABLE("2");

    private final String key;

    ShardArchiStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
