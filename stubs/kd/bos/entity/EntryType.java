// Stand-in of the host platform's class kd.bos.entity.EntryType.
package kd.bos.entity;

public class EntryType extends EntityType {
}
