// Stand-in of the host platform's class kd.bos.metadata.dao.MetadataDao: reads the platform's list of
// entity objects (bos_entityobject).
package kd.bos.metadata.dao;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class MetadataDao {
    /** The number of the entity whose design metadata has this id; null when there is none. */
    public static String getNumberById(String id) {
        if (id == null) {
            return null;
        }
        List<DynamicObject> rows = Store.load("bos_entityobject", new QFilter[]{new QFilter("dentityid", "=", id)}, null);
        return rows.isEmpty() ? null : rows.get(0).getString("number");
    }
}
