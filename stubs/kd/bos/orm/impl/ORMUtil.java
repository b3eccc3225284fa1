// Stand-in of the host platform's class kd.bos.orm.impl.ORMUtil.
package kd.bos.orm.impl;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

public class ORMUtil {
    /** Whether the property is a basedata reference that has no column of its own. */
    public static boolean isDbIgnore(IDataEntityProperty property) {
        return property.isDbIgnore();
    }

    public static boolean isDbIgnoreRefBaseData(IDataEntityProperty property) {
        return property instanceof BasedataProp && property.isDbIgnore();
    }
}
