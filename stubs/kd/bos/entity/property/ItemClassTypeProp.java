// Stand-in of the host platform's class kd.bos.entity.property.ItemClassTypeProp: the field that
// picks which entity a multi-type basedata field refers to.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ItemClassTypeProp extends FieldProp {
    private final Map<String, DynamicObjectType> itemTypes = new LinkedHashMap<>();

    /** The entities the field offers, by entity number. */
    public Map<String, DynamicObjectType> getItemTypes() {
        return itemTypes;
    }
}
