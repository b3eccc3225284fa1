// Stand-in of the host platform's class kd.bos.xdb.repository.ShardArchiKanbanRepository: the
// archive dashboards (bos_cbs_shard_archikanban rows) and their route details (entry entryentity).
package kd.bos.xdb.repository;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.bos.xdb.entity.ShardArchiKanbanDetailEntity;
import kd.bos.xdb.entity.ShardArchiKanbanEntity;

public class ShardArchiKanbanRepository {
    private static final String ENTITY = "bos_cbs_shard_archikanban";
    private static final ShardArchiKanbanRepository INSTANCE = new ShardArchiKanbanRepository();

    public static ShardArchiKanbanRepository get() {
        return INSTANCE;
    }

    /** The dashboard of an entity, or null when it has none. */
    public ShardArchiKanbanEntity loadShardArchiKanban(String entityNumber) {
        List<DynamicObject> rows = Store.load(ENTITY, new QFilter("entitynumber", "=", entityNumber).toArray(), null);
        return rows.isEmpty() ? null : new ShardArchiKanbanEntity((Long) rows.get(0).getPkValue());
    }

    public void clearShardArchiKanbanRouteDetail(long id) {
        DynamicObject kanban = Store.loadSingle(id, ENTITY);
        kanban.getDynamicObjectCollection("entryentity").clear();
        Store.save(kanban);
    }

    public void insertShardArchiKanbanRouteDetail(List<ShardArchiKanbanDetailEntity> details, long id) {
        DynamicObject kanban = Store.loadSingle(id, ENTITY);
        DynamicObjectCollection rows = kanban.getDynamicObjectCollection("entryentity");
        for (ShardArchiKanbanDetailEntity detail : details) {
            DynamicObject row = rows.addNew();
            row.set("shardtable", detail.getShardtable());
            row.set("route", detail.getRoute());
            row.set("tabletype", detail.getTabletype());
        }
        Store.save(kanban);
    }
}
