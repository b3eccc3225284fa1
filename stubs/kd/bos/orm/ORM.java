// Stand-in of the host platform's interface kd.bos.orm.ORM: queries and creates data entities
// through the stand-in's metadata and database.
package kd.bos.orm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Metadata;
import kd.bos.standin.Store;

public interface ORM {
    static ORM create() {
        return new ORM() {
        };
    }

    default DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, -1);
    }

    default DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    default DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return Store.query(entityName, selectFields, filters, orderBys, top);
    }

    /** The selected properties of the matching records, as rows of a plain type. */
    default DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return Store.queryRows(entityName, selectFields, filters, orderBys);
    }

    default DynamicObject queryOne(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = Store.load(entityName, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The type of an entity, or of an entry given as "entity.entry". */
    default IDataEntityType getDataEntityType(String entityName) {
        int dot = entityName.lastIndexOf('.');
        if (dot > 0 && !Metadata.exists(entityName)) {
            IDataEntityProperty p = getDataEntityType(entityName.substring(0, dot)).getProperties().get(entityName.substring(dot + 1));
            if (p instanceof EntryProp) {
                return ((EntryProp) p).getItemType();
            }
        }
        return Metadata.get(entityName).entityType;
    }

    default DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject((DynamicObjectType) getDataEntityType(entityName));
    }

    default boolean exists(String entityName, Object pk) {
        return Store.loadSingle(pk, entityName) != null;
    }

    default boolean exists(String entityName, QFilter filter) {
        return exists(entityName, new QFilter[]{filter});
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

    default DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Inserts a new record (with its entries). */
    default void insert(DynamicObject obj) {
        Store.save(obj);
    }
}
