/*
 * Common view of main and child table nodes, with a name and typed attributes. The two static
 * factories build the two implementations.
 */
package kd.bos.cbs.plugin.statistics.common.table;

public interface Table {

    String getTable();

    <T> T getAttribute(String key);

    <T> void setAttribute(String key, T value);

    static Table table(String dbRoute, String table) {
        return new MainTable(dbRoute, table);
    }

    static Table childrenTable(String table, Table parent) {
        return new ChildrenTable(table, parent);
    }
}
