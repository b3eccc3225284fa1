// Stand-in of the host platform's class kd.bos.mvc.report.ReportView: an open report form; a query
// hands the filter fields to the report's data plug-in (metadata "reportPlugin") and shows its rows
// in the report list (metadata "columns"), the form's plug-ins hearing verifyQuery, beforeQuery and
// afterQuery. A report opened with a query parameter queries on its filter at once. A grouping
// report (metadata "groupPlugin") first shows its group plug-in's rows; picking one hands that row
// to the data plug-in as its parent. Each grid's columns go through the form plug-ins'
// afterCreateColumn, and a hyperlink on a row tells the report grid's listeners.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.standin.FormMeta;
import kd.bos.standin.Journal;

public class ReportView extends FormView implements IReportView {
    public static final String LIST = "reportlistap";
    private final List<Object[]> rows = new ArrayList<>();
    private final List<DynamicObject> rowData = new ArrayList<>();
    private final List<DynamicObject> groups = new ArrayList<>();
    private final List<String> groupColumns = new ArrayList<>();
    private ReportQueryParam queryParam;
    private List<Integer> selRows = new ArrayList<>();

    public ReportView(FormMeta meta, FormShowParameter param, BaseView parent) {
        super(meta, param, parent);
    }

    @Override
    protected boolean start() {
        if (!super.start()) {
            return false;
        }
        if (param instanceof ReportShowParameter && ((ReportShowParameter) param).getQueryParam() != null) {
            query();
        }
        return true;
    }

    /** The report list's columns that the metadata declares: key to field type. */
    public Map<String, String> declaredColumns() {
        Map<String, String> columns = new LinkedHashMap<>();
        if (meta.source.getJSONObject("columns") != null) {
            meta.source.getJSONObject("columns").forEach((k, v) -> columns.put(k, String.valueOf(v)));
        }
        return columns;
    }

    /** Every report has its list, declared in the metadata or not. */
    @Override
    protected Control newControl(String key) {
        Control c = super.newControl(key);
        return c == null && LIST.equals(key) ? new ReportList() : c;
    }

    public ReportList getReportList() {
        return getControl(LIST);
    }

    /** Runs the report's query on the filter the form holds (and the opening query parameter's); returns the rows it shows. */
    public List<Object[]> query() {
        Map<String, Object> filter = new HashMap<>();
        for (IDataEntityProperty p : getModel().getDataEntityType().getProperties()) {
            filter.put(p.getName(), getModel().getValue(p.getName()));
        }
        if (param instanceof ReportShowParameter && ((ReportShowParameter) param).getQueryParam() != null) {
            filter.putAll(((ReportShowParameter) param).getQueryParam().getFilter().getValues());
        }
        queryParam = new ReportQueryParam();
        queryParam.setFilter(new FilterInfo(filter));
        rows.clear();
        rowData.clear();
        selRows = new ArrayList<>();
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) p).verifyQuery(queryParam)) {
                return rows;
            }
        }
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).beforeQuery(queryParam);
            }
        }
        String groupPlugin = meta.source.getString("groupPlugin");
        if (groupPlugin != null) {
            run(groupPlugin, null, "group", groups, new ArrayList<>());
        }
        run(meta.source.getString("reportPlugin"), null, "report", rowData, rows);
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).afterQuery(queryParam);
            }
        }
        return rows;
    }

    public List<DynamicObject> getGroups() {
        return groups;
    }

    /** The captions of the group grid's columns. */
    public List<String> getGroupColumns() {
        return groupColumns;
    }

    /** Picks a row of a grouping report's groups: the report shows the rows of that group. */
    public List<Object[]> pickGroup(int index) {
        Journal.add("group " + index);
        return run(meta.source.getString("reportPlugin"), groups.get(index), "report", rowData, rows);
    }

    /** Selects rows of the report list by index, as the client does. */
    @Override
    public void selectRows(int... indexes) {
        selRows = new ArrayList<>();
        for (int i : indexes) {
            selRows.add(i);
        }
        Journal.add("selected " + LIST + " rows " + selRows);
    }

    /** Clicks a hyperlink cell of the report's rows: the report grid's listeners hear it with the row. */
    @Override
    public void link(String field, int row) {
        Control grid = getControl(LIST);
        HyperLinkClickEvent e = new HyperLinkClickEvent(grid, field, row, rowData.get(row));
        for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperClickListeners())) {
            l.hyperLinkClick(e);
        }
    }

    private List<Object[]> run(String pluginClass, Object parent, String label, List<DynamicObject> objects, List<Object[]> values) {
        objects.clear();
        values.clear();
        try {
            AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
            try (DataSet ds = plugin.query(queryParam, parent)) {
                List<String> captions = captions(ds.getRowMeta());
                if (objects == groups) {
                    groupColumns.clear();
                    groupColumns.addAll(captions);
                }
                Journal.add(label + " " + String.join(" | ", captions));
                objects.addAll(getReportList().toRows(ds));
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException("the report query failed: " + t, t);
        }
        for (DynamicObject obj : objects) {
            Object[] v = new Object[obj.getDynamicObjectType().getProperties().size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = obj.get(obj.getDynamicObjectType().getProperties().get(i).getName());
            }
            values.add(v);
            Journal.add("  [" + (values.size() - 1) + "] " + Arrays.toString(Arrays.stream(v).map(BaseView::text).toArray()));
        }
        if (objects == rowData) {
            getReportList().setRows(rowData);
            Journal.add(label + " " + meta.id + ": " + values.size() + " rows");
        }
        return values;
    }

    /** The captions of a grid's columns, after the form plug-ins' afterCreateColumn. */
    private List<String> captions(RowMeta rowMeta) {
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (String name : rowMeta.getFieldNames()) {
            columns.add(new ReportColumn(name));
        }
        CreateColumnEvent e = new CreateColumnEvent(this, columns, queryParam);
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).afterCreateColumn(e);
            }
        }
        List<String> captions = new ArrayList<>();
        for (AbstractReportColumn c : columns) {
            captions.add(c.getCaption().getLocaleValue());
        }
        return captions;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            IClientViewProxy proxy = key -> {
                Map<String, Object> state = new HashMap<>();
                if (LIST.equals(key)) {
                    state.put("selRows", new ArrayList<>(selRows));
                }
                return state;
            };
            return (T) proxy;
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }

    @Override
    public void refresh() {
        query();
    }
}
