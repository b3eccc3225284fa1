// Stand-in of the host platform's class kd.bos.entity.property.PKFieldProp: the primary key.
package kd.bos.entity.property;

public class PKFieldProp extends FieldProp {
    public PKFieldProp() {
        setPropertyType(Long.class);
        setPrimaryKey(true);
    }
}
