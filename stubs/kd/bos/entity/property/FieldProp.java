// Stand-in of the host platform's class kd.bos.entity.property.FieldProp: a field of an entity form.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {

    /** Whether the platform maintains the field itself; the stand-in's metadata has no such fields. */
    public boolean isSysField() {
        return false;
    }
}
