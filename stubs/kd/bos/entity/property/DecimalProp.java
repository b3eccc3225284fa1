// Stand-in of the host platform's class kd.bos.entity.property.DecimalProp.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        setPropertyType(java.math.BigDecimal.class);
    }
}
