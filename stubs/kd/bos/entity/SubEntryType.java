// Stand-in of the host platform's class kd.bos.entity.SubEntryType: the rows of an entry's sub-entry.
package kd.bos.entity;

public class SubEntryType extends EntryType {
}
