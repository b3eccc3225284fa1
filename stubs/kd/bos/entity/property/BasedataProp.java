// Stand-in of the host platform's class kd.bos.entity.property.BasedataProp: a reference to a
// record of another entity, stored as its primary key.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty implements IFieldHandle {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The referenced entity's type. */
    @Override
    public DynamicObjectType getComplexType() {
        return super.getComplexType() != null ? super.getComplexType() : EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    /** The referenced entity's primary key. */
    public IDataEntityProperty getRefIdProp() {
        return getComplexType().getPrimaryKey();
    }

    /** The referenced entity's number property. */
    public String getNumberProp() {
        DynamicObjectType type = getComplexType();
        return type instanceof BasedataEntityType ? ((BasedataEntityType) type).getNumberProperty() : "number";
    }
}
