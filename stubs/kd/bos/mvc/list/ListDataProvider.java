// Stand-in of the host platform's class kd.bos.mvc.list.ListDataProvider: the rows a list shows;
// the default reads the list's entity through its filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    private List<ListField> listFields = new ArrayList<>();

    /** The stand-in list hands the provider its entity, filters and order before asking for rows. */
    public void setQuery(String entityId, List<QFilter> qFilters, String orderBy) {
        this.entityId = entityId;
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    /** The fields the list reads; the stand-in's rows hold every field of the entity. */
    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection(Store.type(entityId), null);
        rows.addAll(Store.load(entityId, qFilters.toArray(new QFilter[0]), orderBy));
        return rows;
    }
}
