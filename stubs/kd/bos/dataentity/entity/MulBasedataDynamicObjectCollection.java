// Stand-in of the host platform's class kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection:
// the value of a multi-select basedata field, a row a picked record (under "fbasedataid").
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final DynamicObjectType ROW = new DynamicObjectType("mulbasedata");

    static {
        ROW.addProperty(new DynamicProperty("fbasedataid", Object.class));
    }

    public MulBasedataDynamicObjectCollection() {
        super(ROW, null);
    }

    /** Adds a row of the picked record. */
    public void addRecord(DynamicObject record) {
        addNew().set("fbasedataid", record);
    }
}
