// Stand-in of the host platform's interface kd.bos.orm.ORM: queries and creates data entities
// through the stand-in's metadata and database.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Metadata;
import kd.bos.standin.Store;

public interface ORM {
    static ORM create() {
        return new ORM() {
        };
    }

    default DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    default DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return Store.query(entityName, selectFields, filters, orderBys, -1);
    }

    default MainEntityType getDataEntityType(String entityName) {
        return Metadata.get(entityName).entityType;
    }

    default DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(getDataEntityType(entityName));
    }

    default boolean exists(String entityName, QFilter[] filters) {
        return count("exists", entityName, filters) > 0;
    }

    default int count(String algoKey, String entityName, QFilter[] filters) {
        int n = 0;
        try (DataSet ds = queryDataSet(algoKey, entityName, "id", filters)) {
            while (ds.hasNext()) {
                ds.next();
                n++;
            }
        }
        return n;
    }
}
