// Stand-in of the host platform's class kd.bos.entity.MainEntityType.
package kd.bos.entity;

public class MainEntityType extends RefEntityType {
}
