// Stand-in of the host platform's class kd.bos.xdb.entity.ShardArchiKanbanEntity: an archive
// dashboard (bos_cbs_shard_archikanban row).
package kd.bos.xdb.entity;

public class ShardArchiKanbanEntity {
    private final long id;

    public ShardArchiKanbanEntity(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
