// Stand-in of the host platform's class kd.bos.mvc.list.ListDataProvider: the rows a list shows;
// the default reads the list's entity through its filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Metadata;
import kd.bos.standin.Store;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    private ListModel listModel = new ListModel();
    private List<ListField> listFields = new ArrayList<>();
    private final QueryResult queryResult = new QueryResult();

    public class QueryBuilder {
        public DynamicObjectType getReturnEntityType() {
            return Store.type(entityId);
        }
    }

    public static class QueryResult {
        private DynamicObjectCollection collection;

        public void setCollection(DynamicObjectCollection collection) {
            this.collection = collection;
        }
    }

    /** The stand-in list hands the provider its entity, filters and order before asking for rows. */
    public void setQuery(String entityId, List<QFilter> qFilters, String orderBy) {
        this.entityId = entityId;
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    /** The list's model: with an archive key, the rows come from that archive. */
    public void setListModel(ListModel listModel) {
        this.listModel = listModel;
    }

    /** The fields the list reads; the stand-in's rows hold every field of the entity. */
    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** What the query returns: rows of the list's entity. */
    public QueryBuilder getQueryBuilder() {
        return new QueryBuilder();
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /**
     * The start and limit arguments are ignored here, so every matching row comes back at once,
     * unlike the platform's provider, which returns only the requested page.
     */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection(Store.type(entityId), null);
        if (!Metadata.get(entityId).hasTable()) {
            // an entity kept in no table: a plug-in's provider gives the rows
            return rows;
        }
        rows.addAll(listModel.getArchiveKey() == null ? Store.load(entityId, qFilters.toArray(new QFilter[0]), orderBy)
                : Store.loadArchived(entityId, listModel.getRouteKey(), listModel.getArchiveKey(), qFilters.toArray(new QFilter[0]), orderBy));
        return rows;
    }

    /** The number of rows of the query, over all pages. */
    public int getRealCount() {
        return getData(0, Integer.MAX_VALUE).size();
    }
}
