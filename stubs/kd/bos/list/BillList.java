// Stand-in of the host platform's class kd.bos.list.BillList: the list control. refreshData asks
// the list plug-ins for filters and a data provider, then shows the provider's rows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Journal;

public class BillList extends Control {
    private String billFormId;
    private List<QFilter> treeFilters = new ArrayList<>();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private ListSelectedRow current;
    private QFilter filter;
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final kd.bos.mvc.list.ListModel listModel = new kd.bos.mvc.list.ListModel();

    public kd.bos.mvc.list.ListModel getListModel() {
        return listModel;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The filters of the tree node chosen in a tree list. */
    public void setTreeFilters(List<QFilter> treeFilters) {
        this.treeFilters = treeFilters;
    }

    /** A filter of the list's own, besides those the plug-ins add. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    /** The fields the list shows: every property of its rows. */
    public List<String> getListFields() {
        List<String> fields = new ArrayList<>();
        rows.getDynamicObjectType().getProperties().forEach(p -> fields.add(p.getName()));
        return fields;
    }

    /** The selected rows' data, of the given fields. */
    public GridData getSelectedGridDatas(List<String> fields) {
        DynamicObjectCollection data = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        for (ListSelectedRow r : selected) {
            data.add(rows.get(r.getRowKey()));
        }
        return new GridData(data);
    }

    /** Rows of the list's grid. */
    public static class GridData {
        private final DynamicObjectCollection collection;

        GridData(DynamicObjectCollection collection) {
            this.collection = collection;
        }

        public DynamicObjectCollection getCollection() {
            return collection;
        }
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return current;
    }

    public void clearSelection() {
        selected.clear();
        current = null;
    }

    /** Every row the list shows, as selectable rows. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (DynamicObject row : rows) {
            all.add(new ListSelectedRow(row.getPkValue()));
        }
        return all;
    }

    /** The rows the list shows. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** Selects rows by their index in the list, the last one becoming the current row. */
    public void selectRows(int... indexes) {
        clearSelection();
        for (int i : indexes) {
            DynamicObject row = rows.get(i);
            ListSelectedRow r = new ListSelectedRow(row.getPkValue());
            r.setRowKey(i);
            if (row.containsProperty("number")) {
                r.setBillNo(row.getString("number"));
                r.setNumber(row.getString("number"));
            }
            String numberKey = kd.bos.standin.Metadata.get(billFormId).source.getString("numberProperty");
            if (numberKey != null && row.containsProperty(numberKey)) {
                r.setNumber(row.getString(numberKey));
            }
            selected.add(r);
            current = r;
        }
        Journal.add("selected " + getKey() + " rows " + java.util.Arrays.toString(indexes));
    }

    /** The list's listeners that may give a text cell another display text. */
    private final List<kd.bos.entity.datamodel.events.PackageDataListener> packageDataListeners = new ArrayList<>();

    public void addPackageDataListener(kd.bos.entity.datamodel.events.PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void refresh() {
        refreshData();
    }

    public void refreshData() {
        List<IFormPlugin> plugins = ((BaseView) getView()).getPlugins();
        SetFilterEvent filterEvent = new SetFilterEvent(new ArrayList<>(treeFilters));
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(filterEvent);
                ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
            }
        }
        for (SetFilterListener l : setFilterListeners) {
            l.setFilter(filterEvent);
        }
        if (filter != null) {
            filterEvent.getCustomQFilters().add(filter);
        }
        for (CreateListDataProviderListener l : providerListeners) {
            l.createListDataProvider(args);
        }
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        List<QFilter> filters = new ArrayList<>(filterEvent.getQFilters());
        filters.addAll(filterEvent.getCustomQFilters());
        provider.setQuery(billFormId, filters, filterEvent.getOrderBy());
        provider.setListModel(listModel);
        rows = provider.getData(0, Integer.MAX_VALUE);
        for (DynamicObject row : rows) {
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                if (p instanceof kd.bos.entity.property.TextProp && !packageDataListeners.isEmpty()) {
                    kd.bos.entity.datamodel.events.PackageDataEvent e = new kd.bos.entity.datamodel.events.PackageDataEvent(
                            new kd.bos.entity.list.column.TextColumnDesc(p.getName()), row, row.get(p.getName()));
                    packageDataListeners.forEach(l -> l.packageData(e));
                    row.set(p.getName(), e.getFormatValue());
                }
            }
        }
        clearSelection();
        int count = provider.getRealCount();
        Journal.add("list " + getKey() + ": " + rows.size() + " rows" + (count == rows.size() ? "" : ", " + count + " in all")
                + (listModel.getArchiveKey() == null ? "" : " (archive " + listModel.getArchiveKey() + ")"));
        for (int i = 0; i < rows.size(); i++) {
            Journal.add("  [" + i + "] " + BaseView.rowText(rows.get(i)));
        }
    }
}
