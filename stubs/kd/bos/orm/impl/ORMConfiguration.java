// Stand-in of the host platform's class kd.bos.orm.impl.ORMConfiguration.
package kd.bos.orm.impl;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;

public class ORMConfiguration {
    /** An entity's type, by its name. */
    public static IDataEntityType innerGetDataEntityType(String entityName, Object options) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    public static boolean isEntryEntityType(IDataEntityType type) {
        return type instanceof EntryType;
    }
}
