// Stand-in of the host platform's class kd.bos.orm.datasync.agent.TableInfo: a table synced with an
// entity and the field that relates its rows to the entity's records.
package kd.bos.orm.datasync.agent;

import java.util.Objects;

public class TableInfo {
    private final String tableName;
    private final String relationField;

    public TableInfo(String tableName, String relationField) {
        this.tableName = tableName;
        this.relationField = relationField;
    }

    public String getTableName() {
        return tableName;
    }

    public String getRelationField() {
        return relationField;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TableInfo && Objects.equals(tableName, ((TableInfo) o).tableName)
                && Objects.equals(relationField, ((TableInfo) o).relationField);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName, relationField);
    }

    @Override
    public String toString() {
        return tableName + "(" + relationField + ")";
    }
}
