// Stand-in of the host platform's class kd.bos.entity.property.FieldProp: a field of an entity form.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {
    /** Whether the platform keeps the field itself (creator, modifier, ...); the stand-in's metadata has none. */
    public boolean isSysField() {
        return false;
    }

}
