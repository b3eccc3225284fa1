/*
 * Root node for a main table: it stores its name in lowercase and the database route key where the
 * table lives. It is built through Table.table.
 */
package kd.bos.cbs.plugin.statistics.common.table;

/**
 * 主表
 */
public class MainTable extends BaseTable implements Table {
    /**
     * 主表名称
     */
    private String table;

    /**
     * 该主表所在的分库路由
     */
    private String dbRouteKey;

    MainTable(String dbRouteKey, String table) {
        this.table = table.toLowerCase();
        this.dbRouteKey = dbRouteKey;
    }

    @Override
    public String getTable() {
        return table;
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

}
