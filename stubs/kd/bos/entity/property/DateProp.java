// Stand-in of the host platform's class kd.bos.entity.property.DateProp.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
}
