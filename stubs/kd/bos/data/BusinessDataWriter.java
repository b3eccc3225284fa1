// Stand-in of the host platform's class kd.bos.data.BusinessDataWriter: writes data entities of a
// type straight to its table.
package kd.bos.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BusinessDataWriter {
    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        for (Object obj : dataEntities) {
            Store.save((DynamicObject) obj);
        }
        return dataEntities;
    }

    public static void update(IDataEntityType type, Object[] dataEntities) {
        for (Object obj : dataEntities) {
            Store.update((DynamicObject) obj);
        }
    }

    /** Deletes the entity's records that match the filters (all of them for none). */
    public static void delete(String entityName, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : Store.load(entityName, filters, null)) {
            pks.add(obj.getPkValue());
        }
        Store.delete(entityName, pks.toArray());
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        Store.delete(type.getName(), pks);
    }
}
