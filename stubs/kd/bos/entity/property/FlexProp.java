// Stand-in of the host platform's class kd.bos.entity.property.FlexProp: a flexible (auxiliary)
// field, a basedata reference of its own kind.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
