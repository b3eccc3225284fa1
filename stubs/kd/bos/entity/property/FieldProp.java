// Stand-in of the host platform's class kd.bos.entity.property.FieldProp: a field of an entity form.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
    /** Whether the platform adds the field to every entity (creator, modifier, ...); a form's own fields are not. */
    public boolean isSysField() {
        return false;
    }
}
