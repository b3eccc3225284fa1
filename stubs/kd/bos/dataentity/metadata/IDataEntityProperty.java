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

    /** The table group of a field kept in a side table; the stand-in keeps every field in its entity's table. */
    default Object getTableGroup() {
        return null;
    }
}
