// Stand-in of the host platform's class kd.bos.entity.property.BooleanProp.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        setPropertyType(Boolean.class);
    }

    public void setDefValue(Object defValue) {
        setDefaultValue(defValue);
    }
}
