// Stand-in of the host platform's class kd.bos.servicehelper.QueryServiceHelper: plain queries of
// entities on the stand-in's database.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Store.queryRows(entityName, selectFields, filters, null);
    }

    /** The first matching row's selected fields, or null when none matches. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.queryRows(entityName, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, Object pk) {
        return pk != null && Store.loadSingle(pk, entityName) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.queryRows(entityName, "id", filters, null).isEmpty();
    }
}
