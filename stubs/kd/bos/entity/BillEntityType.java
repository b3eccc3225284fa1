// Stand-in of the host platform's class kd.bos.entity.BillEntityType.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
}
