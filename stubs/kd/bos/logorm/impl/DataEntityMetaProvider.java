// Stand-in of the host platform's class kd.bos.logorm.impl.DataEntityMetaProvider: the log store's
// view of an entity's metadata (its table and type).
package kd.bos.logorm.impl;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Metadata;

public class DataEntityMetaProvider {
    public static DataEntityMetaProvider create() {
        return new DataEntityMetaProvider();
    }

    public EntityMetadata getEntityMetadata(String entityName) {
        return new EntityMetadata(Metadata.get(entityName).entityType.getAlias());
    }

    public DynamicObjectType getDynamicObjectType(String entityName) {
        return Metadata.get(entityName).entityType;
    }

    public static class EntityMetadata {
        private final String tableName;

        EntityMetadata(String tableName) {
            this.tableName = tableName;
        }

        public String getTableName() {
            return tableName;
        }
    }
}
