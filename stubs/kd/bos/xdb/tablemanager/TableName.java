// Stand-in of the host platform's class kd.bos.xdb.tablemanager.TableName: a table name, which for a
// sharding table is the original name, "$" and the shard index.
package kd.bos.xdb.tablemanager;

public class TableName {
    private final String name;

    private TableName(String name) {
        this.name = name;
    }

    public static TableName of(String name) {
        return new TableName(name);
    }

    public String getOriginalName() {
        int i = name.indexOf('$');
        return i < 0 ? name : name.substring(0, i);
    }

    /** The shard index of a sharding table name ("<table>$<index>"). */
    public long getShardingIndex() {
        return Long.parseLong(name.substring(name.indexOf('$') + 1));
    }
}
