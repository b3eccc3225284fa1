// Stand-in of the host platform's class kd.bos.servicehelper.operation.DeleteServiceHelper: deletes
// records of an entity (with their entries) from the stand-in's database.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.standin.Store;

public class DeleteServiceHelper {
    public static int delete(IDataEntityType type, Object[] pks) {
        return Store.delete(type.getName(), pks);
    }
}
