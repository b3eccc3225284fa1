// Stand-in of the host platform's class kd.bos.servicehelper.QueryServiceHelper: reads selected
// properties of an entity's records through the stand-in's ORM.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class QueryServiceHelper {
    /** The selected properties of the matching records, in this order. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return Store.queryRows(entityName, selectFields, filters, orderBys);
    }

    /** The selected properties of the first matching record, or null when none matches. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.queryRows(entityName, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return kd.bos.orm.ORM.create().exists(entityName, filters);
    }

    public static boolean exists(String entityName, Object pk) {
        return Store.loadSingle(pk, entityName) != null;
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Store.queryRows(entityName, selectFields, filters, null);
    }
}
