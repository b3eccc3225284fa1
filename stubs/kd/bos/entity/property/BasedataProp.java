// Stand-in of the host platform's class kd.bos.entity.property.BasedataProp: a reference to a
// record of another entity, stored as its primary key.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.standin.Store;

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

    /**
     * The property of the referenced record's primary key (of that key's type): setting it points the
     * reference at that record.
     */
    public DynamicProperty getRefIdProp() {
        BasedataProp owner = this;
        return new DynamicProperty(getName() + "_id", getComplexType().getPrimaryKey().getPropertyType()) {
            @Override
            public void setValue(Object dataEntity, Object value) {
                DynamicObject obj = (DynamicObject) dataEntity;
                DynamicObject current = (DynamicObject) obj.get(owner.getName());
                if (value == null ? current != null : current == null || !value.equals(current.getPkValue())) {
                    obj.set(owner.getName(), value == null ? null : Store.loadSingle(value, owner.getBaseEntityId()));
                }
            }
        };
    }

    /** The referenced entity's number property. */
    public String getNumberProp() {
        DynamicObjectType type = getComplexType();
        return type instanceof BasedataEntityType ? ((BasedataEntityType) type).getNumberProperty() : "number";
    }
}
