// Stand-in of the host platform's interface kd.bos.dataentity.metadata.IDataEntityProperty.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    /** The column that stores the property. */
    String getAlias();

    Class<?> getPropertyType();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    boolean isDbIgnore();

    /** The extension table group that holds the property; the stand-in keeps every column in the entity's table. */
    default String getTableGroup() {
        return null;
    }
}
