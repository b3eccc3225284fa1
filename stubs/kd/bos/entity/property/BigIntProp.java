// Stand-in of the host platform's class kd.bos.entity.property.BigIntProp.
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
}
