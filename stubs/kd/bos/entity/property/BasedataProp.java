// Stand-in of the host platform's class kd.bos.entity.property.BasedataProp: a reference to a
// record of another entity, stored as its primary key.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.RefEntityType;
import kd.bos.standin.Metadata;
import kd.bos.standin.Store;

public class BasedataProp extends DynamicComplexProperty implements IFieldHandle {
    private String baseEntityId;

    /** The referenced entity's type. */
    @Override
    public DynamicObjectType getComplexType() {
        return super.getComplexType() == null ? Metadata.get(baseEntityId).entityType : super.getComplexType();
    }

    /** The referenced entity's number property. */
    public String getNumberProp() {
        return ((RefEntityType) getComplexType()).getNumberProperty();
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The property of the referenced record's primary key: setting it points the reference at that record. */
    public DynamicProperty getRefIdProp() {
        BasedataProp owner = this;
        return new DynamicProperty(getName() + "_id", Object.class) {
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
}
