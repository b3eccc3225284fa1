// Stand-in of the host platform's class kd.bos.xdb.entity.ShardRuntimeConfigEntity: how a node's
// engine holds a sharded table: its type, sharding fields, level (0 for an entity's own table, 1 for
// an entry's) and whether its shards exist.
package kd.bos.xdb.entity;

public class ShardRuntimeConfigEntity implements Comparable<ShardRuntimeConfigEntity> {
    private final String table;
    private final String shardFields;
    private final int level;
    private final boolean exists;
    private String type;

    public ShardRuntimeConfigEntity(String table, String shardFields, int level, boolean exists) {
        this.table = table;
        this.shardFields = shardFields;
        this.level = level;
        this.exists = exists;
    }

    public String getTable() {
        return table;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getShardFields() {
        return shardFields;
    }

    public int getLevel() {
        return level;
    }

    public boolean isExists() {
        return exists;
    }

    @Override
    public int compareTo(ShardRuntimeConfigEntity o) {
        return level != o.level ? Integer.compare(level, o.level) : table.compareTo(o.table);
    }
}
