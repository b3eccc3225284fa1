// Stand-in of the host platform's interface kd.bos.dataentity.metadata.IDataEntityType.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    /** The table that stores the entity. */
    String getAlias();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();

    LocaleString getDisplayName();

    Object createInstance();

    /** The route key of the database that holds the entity. */
    String getDBRouteKey();
}
