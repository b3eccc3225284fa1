// Stand-in of the host platform's interface kd.bos.entity.property.IFieldHandle: a property that is
// a field of a form.
package kd.bos.entity.property;

public interface IFieldHandle {
}
