// Stand-in of the host platform's class kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty:
// the rows of a multi-language text's languages; the stand-in keeps such a text in its own column.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicCollectionProperty {
}
