// Stand-in of the host platform's class kd.bos.entity.property.AttachmentProp.
package kd.bos.entity.property;

public class AttachmentProp extends FieldProp {
}
