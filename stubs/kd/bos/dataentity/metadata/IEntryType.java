// Stand-in of the host platform's interface kd.bos.dataentity.metadata.IEntryType: the type of an
// entry's rows.
package kd.bos.dataentity.metadata;

public interface IEntryType extends IDataEntityType {
}
