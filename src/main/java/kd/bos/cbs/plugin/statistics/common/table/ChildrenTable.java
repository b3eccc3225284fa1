/*
 * Node for a child table: it stores its name in lowercase and its parent node, so following
 * getParent upward reaches a MainTable. The attribute methods come from BaseTable.
 */
package kd.bos.cbs.plugin.statistics.common.table;

/**
 * 子表
 */
public class ChildrenTable extends BaseTable implements Table {
    /**
     * 子表名称
     */
    private String table;

    /**
     * 父级表实例对象，根节点为主表
     */
    private Table parent;

    ChildrenTable(String table, Table parent) {
        this.table = table.toLowerCase();
        this.parent = parent;
    }

    @Override
    public String getTable() {
        return table;
    }

    public Table getParent() {
        return parent;
    }
}
