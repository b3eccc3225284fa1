// Stand-in of the host platform's class kd.bos.entity.EntityType.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    /** A field of the head or of an entry. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty entry : getProperties()) {
            if (entry instanceof EntryProp && ((EntryProp) entry).getItemType().getProperty(name) != null) {
                return ((EntryProp) entry).getItemType().getProperty(name);
            }
        }
        return null;
    }
}
