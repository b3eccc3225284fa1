// Stand-in of the host platform's class kd.bos.entity.property.ComboProp: a combo; no choice is null.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    private java.util.List<kd.bos.entity.ValueMapItem> comboItems = new java.util.ArrayList<>();

    public java.util.List<kd.bos.entity.ValueMapItem> getComboItems() {
        return comboItems;
    }

    public ComboProp() {
        setPropertyType(String.class);
    }

    @Override
    public Object convert(Object value) {
        return value == null ? null : super.convert(value);
    }
}
