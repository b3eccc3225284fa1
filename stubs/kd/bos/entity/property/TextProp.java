// Stand-in of the host platform's class kd.bos.entity.property.TextProp.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        setPropertyType(String.class);
    }
}
