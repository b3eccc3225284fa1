/*
 * Lists the read/write split choices, each with the string code that the list plugin writes into a
 * row's current_config field.
 */
package kd.bos.cbs.plugin.readwritesplit;

public enum ReadWriteSplitConfigEnum {
    /**
     * 主库优先
     */
    MasterFirst("master_first"),
    /**
     * 从库优先
     */
    SlaveFirst("slave_first"),
    /**
     * 删除
     */
    Delete("delete");

    private final String value;

    ReadWriteSplitConfigEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
