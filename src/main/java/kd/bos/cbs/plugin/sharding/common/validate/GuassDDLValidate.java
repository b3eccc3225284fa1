/*
 * Validator that ValidateDDLUtil selects for the gs and gs100 database types. Both constructors
 * pass their arguments straight to AbstractDDLValidate, whose constructor loads the two column
 * lists by calling this class's route-taking queryColumns before it returns.
 */
package kd.bos.cbs.plugin.sharding.common.validate;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DBRoute;

public class GuassDDLValidate extends AbstractDDLValidate {
    public GuassDDLValidate(DBRoute dbRoute, String compareTable, String toCompareTable) {
        super(dbRoute, compareTable, toCompareTable);
    }

    public GuassDDLValidate(DBRoute dbRoute, DBRoute shardTableRoute, String compareTable, String toCompareTable) {
        super(dbRoute, shardTableRoute, compareTable, toCompareTable);
    }

    @Override
    List<Column> queryColumns(String table) {
        return null;
    }

    @Override
    List<Column> queryColumns(String table, DBRoute dbRoute) {
        return null;
    }

    @Override
    void dropAndAddColumn(Set<Column> lackedColumn) {

    }

    @Override
    Map<String, List<Column>> queryIndexInColumns(Set<Column> columnSet) {
        return null;
    }
}
