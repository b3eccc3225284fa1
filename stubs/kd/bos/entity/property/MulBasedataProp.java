// Stand-in of the host platform's class kd.bos.entity.property.MulBasedataProp.
package kd.bos.entity.property;

public class MulBasedataProp extends FieldProp {
    /** The type of the rows that hold the picked records; the stand-in keeps none. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getItemType() {
        return null;
    }
}
