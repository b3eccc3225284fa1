// Stand-in of the host platform's class kd.bos.entity.EntryType.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IEntryType;

public class EntryType extends EntityType implements IEntryType {
}
