// Stand-in of the host platform's class kd.bos.entity.EntityMetadataCache: entity types from the
// metadata files; an entity's metadata id is its number in the stand-in.
package kd.bos.entity;

import kd.bos.standin.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Metadata.get(entityNumber).entityType;
    }

    /** The type with only the given properties; the stand-in hands the whole type. */
    public static MainEntityType getSubDataEntityType(String entityNumber, java.util.Collection<String> properties) {
        return getDataEntityType(entityNumber);
    }

    public static MainEntityType getDataEntityTypeById(String id) {
        return Metadata.exists(id) ? Metadata.get(id).entityType : null;
    }
}
