// Stand-in of the host platform's class kd.bos.entity.property.LargeTextProp.
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
    public LargeTextProp() {
        setPropertyType(String.class);
    }
}
