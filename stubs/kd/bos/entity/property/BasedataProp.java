// Stand-in of the host platform's class kd.bos.entity.property.BasedataProp: a reference to a
// record of another entity, stored as its primary key.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.RefEntityType;
import kd.bos.standin.Metadata;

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
}
