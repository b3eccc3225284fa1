// Stand-in of the host platform's class kd.bos.entity.BasedataEntityType.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
}
