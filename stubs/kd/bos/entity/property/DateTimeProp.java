// Stand-in of the host platform's class kd.bos.entity.property.DateTimeProp.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        setPropertyType(java.util.Date.class);
    }
}
