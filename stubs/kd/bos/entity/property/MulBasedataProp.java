// Stand-in of the host platform's class kd.bos.entity.property.MulBasedataProp.
package kd.bos.entity.property;

public class MulBasedataProp extends FieldProp {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** No value is no record picked. */
    @Override
    public Object convert(Object value) {
        return value == null ? new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection() : super.convert(value);
    }

    /** The type of the rows that hold the picked records; the stand-in keeps none. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getItemType() {
        return null;
    }
}
