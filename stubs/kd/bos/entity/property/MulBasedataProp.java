// Stand-in of the host platform's class kd.bos.entity.property.MulBasedataProp.
package kd.bos.entity.property;

public class MulBasedataProp extends FieldProp {
}
