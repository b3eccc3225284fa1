// Stand-in of the host platform's class kd.bos.entity.property.FieldProp: a field of an entity form.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {
    private boolean sysField;

    /** Whether the platform itself keeps the field (creator, modifier and the like). */
    public boolean isSysField() {
        return sysField;
    }

    public void setSysField(boolean sysField) {
        this.sysField = sysField;
    }
}
