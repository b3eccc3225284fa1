// Stand-in of the host platform's class kd.bos.orm.impl.ORMConfiguration.
package kd.bos.orm.impl;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;

public class ORMConfiguration {
    public static boolean isEntryEntityType(IDataEntityType type) {
        return type instanceof EntryType;
    }

    /** The type of an entity by its number; the stand-in has no second source of types. */
    public static IDataEntityType innerGetDataEntityType(String entityName, Object typeSource) {
        return kd.bos.standin.Metadata.get(entityName).entityType;
    }
}
