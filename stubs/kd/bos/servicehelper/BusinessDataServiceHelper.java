// Stand-in of the host platform's class kd.bos.servicehelper.BusinessDataServiceHelper: new and
// loaded data entities of the stand-in's database.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Store.type(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject obj = Store.loadSingle(pk, entityName);
        if (obj == null) {
            throw new IllegalArgumentException(entityName + " has no record " + pk);
        }
        return obj;
    }

    /** The records of these primary keys, by key. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.loadSingle(pk, entityName);
            if (obj != null) {
                map.put(pk, obj);
            }
        }
        return map;
    }

    /** The stand-in keeps no second cache: a cached load reads the database. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    /** The matching records, loaded whole whatever the selected properties. */
    public static DynamicObject[] load(String entityName, String selectProperties, kd.bos.orm.query.QFilter[] filters) {
        return Store.load(entityName, filters, null).toArray(new DynamicObject[0]);
    }

    /** The first record that matches, loaded whole (so that saving it keeps its other fields), or null. */
    public static DynamicObject loadSingle(String entityName, String selectFields, kd.bos.orm.query.QFilter[] filters) {
        java.util.List<DynamicObject> rows = Store.load(entityName, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The matching records by key; the stand-in keeps no second cache. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, kd.bos.orm.query.QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : Store.load(entityName, filters, null)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
