// Stand-in of the host platform's interface kd.bos.dataentity.metadata.IComplexProperty: a property
// holding one entity of another type.
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
    /** The type of the entity the property holds. */
    IDataEntityType getComplexType();
}
