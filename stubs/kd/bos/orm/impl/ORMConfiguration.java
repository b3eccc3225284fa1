// Stand-in of the host platform's class kd.bos.orm.impl.ORMConfiguration.
package kd.bos.orm.impl;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;

public class ORMConfiguration {
    public static boolean isEntryEntityType(IDataEntityType type) {
        return type instanceof EntryType;
    }

    /** The type of an entity, read from its metadata. */
    public static IDataEntityType innerGetDataEntityType(String entityName, Object context) {
        return kd.bos.standin.Store.type(entityName);
    }
}
