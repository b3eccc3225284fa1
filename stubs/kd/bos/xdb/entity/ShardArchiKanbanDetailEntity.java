// Stand-in of the host platform's class kd.bos.xdb.entity.ShardArchiKanbanDetailEntity: one route
// detail of an archive dashboard: a sharding table, its route and its table type.
package kd.bos.xdb.entity;

public class ShardArchiKanbanDetailEntity {
    private String shardtable;
    private String route;
    private String tabletype;

    public String getShardtable() {
        return shardtable;
    }

    public void setShardtable(String shardtable) {
        this.shardtable = shardtable;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getTabletype() {
        return tabletype;
    }

    public void setTabletype(String tabletype) {
        this.tabletype = tabletype;
    }
}
