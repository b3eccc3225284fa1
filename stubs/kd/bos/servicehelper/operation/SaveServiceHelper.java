// Stand-in of the host platform's class kd.bos.servicehelper.operation.SaveServiceHelper.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

/**
 * Ignores the type; casts each element to DynamicObject and saves it by its own.
 */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Store.save(obj);
        }
        return dataEntities;
    }

    /** Writes the properties set on each entity to its existing row. */
    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Store.update(obj);
        }
    }

    public static void update(DynamicObject dataEntity) {
        Store.update(dataEntity);
    }

    public static Object[] save(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] dataEntities) {
        for (Object obj : dataEntities) {
            Store.save((DynamicObject) obj);
        }
        return dataEntities;
    }
}
