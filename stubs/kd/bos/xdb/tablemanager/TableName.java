// Stand-in of the host platform's class kd.bos.xdb.tablemanager.TableName: a table name, which for a
// sharding table is the original name, "$" and the shard index. At enabling the stand-in engine
// renames the original table to "<table>$_", the prototype of its shards, and keeps the map
// strategy's keys in "<table>$map".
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

    public String getName() {
        return name;
    }

    /** The original table renamed at enabling: the prototype (and snapshot) that new shards copy. */
    public String getAliasName() {
        return getOriginalName() + "$_";
    }

    public String getPrototypeTable() {
        return getAliasName();
    }

    public String getOriginalsnapTable() {
        return getAliasName();
    }

    /** The map strategy's table of keys (fkey) and their shard indexes (findex). */
    public String getMapTable() {
        return getOriginalName() + "$map";
    }

    /** Whether the name is a shard holding data: "<table>$<index>". */
    public boolean isDataTable() {
        int i = name.indexOf('$');
        return i > 0 && name.substring(i + 1).matches("\\d+");
    }

    /** The shard's index; -1 for a name that is no data table. */
    public long getShardingIndex() {
        return isDataTable() ? Long.parseLong(name.substring(name.indexOf('$') + 1)) : -1;
    }

    public static String shardName(String table, long index) {
        return of(table).getOriginalName().toLowerCase() + "$" + index;
    }

    @Override
    public String toString() {
        return name;
    }
}
