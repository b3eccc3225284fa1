// Stand-in of the host platform's class kd.bos.entity.LinkEntryType: the entry of a bill's links.
package kd.bos.entity;

public class LinkEntryType extends EntryType {
}
