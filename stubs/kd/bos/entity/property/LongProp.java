// Stand-in of the host platform's class kd.bos.entity.property.LongProp.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        setPropertyType(Long.class);
    }
}
