// Stand-in of the host platform's class kd.bos.entity.property.EntryProp: an entry of a form.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class EntryProp extends DynamicCollectionProperty {
}
