// Stand-in of the host platform's class kd.bos.data.BusinessDataWriter: writes data entities of a
// type straight to its table.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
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

    public static void delete(IDataEntityType type, Object[] pks) {
        Store.delete(type.getName(), pks);
    }
}
