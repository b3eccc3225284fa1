// Stand-in of the host platform's interface kd.bos.dataentity.metadata.ICollectionProperty: a
// property holding rows of another type.
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
    IDataEntityType getItemType();
}
