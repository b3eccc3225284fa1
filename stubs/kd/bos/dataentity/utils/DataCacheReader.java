// Stand-in of the host platform's class kd.bos.dataentity.utils.DataCacheReader: entity types from
// the metadata.
package kd.bos.dataentity.utils;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.Metadata;

public class DataCacheReader {
    private static final DataCacheReader INSTANCE = new DataCacheReader();

    public static DataCacheReader get() {
        return INSTANCE;
    }

    public MainEntityType getDataEntityType(String entityNumber) {
        return Metadata.get(entityNumber).entityType;
    }
}
