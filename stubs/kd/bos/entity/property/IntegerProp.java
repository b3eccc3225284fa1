// Stand-in of the host platform's class kd.bos.entity.property.IntegerProp.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        setPropertyType(Integer.class);
    }
}
