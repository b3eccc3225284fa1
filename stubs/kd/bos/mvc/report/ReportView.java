// Stand-in of the host platform's class kd.bos.mvc.report.ReportView: an open report form; a query
// hands the filter fields to the report's data plug-in (metadata "reportPlugin") and shows its rows.
// A grouping report (metadata "groupPlugin") first shows its group plug-in's rows; picking one hands
// that row to the data plug-in as its parent. Each grid's columns go through the form plug-ins'
// afterCreateColumn, and a hyperlink on a row tells the report grid's listeners.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.FormView;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.standin.FormMeta;
import kd.bos.standin.Journal;

public class ReportView extends FormView {
    private static final String GRID = "reportlistap";
    private final List<Object[]> rows = new ArrayList<>();
    private final List<DynamicObject> rowData = new ArrayList<>();
    private final List<DynamicObject> groups = new ArrayList<>();
    private ReportQueryParam queryParam;

    public ReportView(FormMeta meta, FormShowParameter param, BaseView parent) {
        super(meta, param, parent);
    }

    /** Runs the report's query on the filter the form holds; returns the rows it shows. */
    public List<Object[]> query() {
        Map<String, Object> filter = new HashMap<>();
        for (IDataEntityProperty p : getModel().getDataEntityType().getProperties()) {
            filter.put(p.getName(), getModel().getValue(p.getName()));
        }
        queryParam = new ReportQueryParam();
        queryParam.setFilter(new FilterInfo(filter));
        String groupPlugin = meta.source.getString("groupPlugin");
        if (groupPlugin != null) {
            groups.clear();
            run(groupPlugin, null, "group", groups, new ArrayList<>());
        }
        return run(meta.source.getString("reportPlugin"), null, "report", rowData, rows);
    }

    /** Picks a row of a grouping report's groups: the report shows the rows of that group. */
    public List<Object[]> pickGroup(int index) {
        Journal.add("group " + index);
        return run(meta.source.getString("reportPlugin"), groups.get(index), "report", rowData, rows);
    }

    /** Clicks a hyperlink cell of the report's rows: the report grid's listeners hear it with the row. */
    @Override
    public void link(String field, int row) {
        Control grid = getControl(GRID);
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
                RowMeta rowMeta = ds.getRowMeta();
                Journal.add(label + " " + String.join(" | ", captions(rowMeta)));
                DynamicObjectType type = new DynamicObjectType(label);
                for (String name : rowMeta.getFieldNames()) {
                    type.addProperty(new DynamicProperty(name, Object.class));
                }
                for (Row row : ds) {
                    Object[] v = new Object[rowMeta.getFieldCount()];
                    DynamicObject obj = new DynamicObject(type);
                    for (int i = 0; i < v.length; i++) {
                        v[i] = row.get(i);
                        obj.set(rowMeta.getField(i).getName(), v[i]);
                    }
                    values.add(v);
                    objects.add(obj);
                    Journal.add("  [" + (values.size() - 1) + "] " + java.util.Arrays.toString(v));
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException("the report query failed: " + t, t);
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
}
