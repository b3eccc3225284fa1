// Stand-in of the host platform's class kd.bos.servicehelper.QueryServiceHelper: queries through
// the stand-in ORM.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static boolean exists(String entityName, QFilter[] filters) {
        return ORM.create().exists(entityName, filters);
    }

    public static boolean exists(String entityName, Object pk) {
        return ORM.create().exists(entityName, pk);
    }

    /** The selected properties of the first matching record, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = ORM.create().query(entityName, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
