// Stand-in of the host platform's class kd.bos.mvc.report.ReportView: an open report form; a query
// hands the filter fields to the report's data plug-in (metadata "reportPlugin") and shows its rows
// in the report list (metadata "columns"), the form's plug-ins hearing verifyQuery, beforeQuery and
// afterQuery. A report opened with a query parameter queries on its filter at once.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.standin.FormMeta;
import kd.bos.standin.Journal;

public class ReportView extends FormView implements IReportView {
    public static final String LIST = "reportlistap";
    private final List<Object[]> rows = new ArrayList<>();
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
    protected kd.bos.form.control.Control newControl(String key) {
        kd.bos.form.control.Control c = super.newControl(key);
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
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(new FilterInfo(filter));
        rows.clear();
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
        try {
            AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(meta.source.getString("reportPlugin"))
                    .getDeclaredConstructor().newInstance();
            try (DataSet ds = plugin.query(queryParam, null)) {
                getReportList().setData(ds);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException("the report query failed: " + t, t);
        }
        List<DynamicObject> data = getReportList().getRows();
        if (!data.isEmpty()) {
            Journal.add("report " + String.join(" | ", data.get(0).getDynamicObjectType().getProperties().stream()
                    .map(IDataEntityProperty::getName).toArray(String[]::new)));
        }
        for (DynamicObject row : data) {
            Object[] values = new Object[row.getDynamicObjectType().getProperties().size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(row.getDynamicObjectType().getProperties().get(i).getName());
            }
            rows.add(values);
            Journal.add("  [" + (rows.size() - 1) + "] " + Arrays.toString(Arrays.stream(values).map(BaseView::text).toArray()));
        }
        Journal.add("report " + meta.id + ": " + rows.size() + " rows");
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).afterQuery(queryParam);
            }
        }
        return rows;
    }

    /** Selects rows of the report list by index, as the client does. */
    public void selectRows(int... indexes) {
        selRows = new ArrayList<>();
        for (int i : indexes) {
            selRows.add(i);
        }
        Journal.add("selected " + LIST + " rows " + selRows);
    }

    /** Clicks a hyperlink cell of the report list: the list's listeners hear it. */
    @Override
    public void link(String field, int row) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(getReportList(), field, row);
        for (HyperLinkClickListener l : new ArrayList<>(getReportList().getHyperClickListeners())) {
            l.hyperLinkClick(e);
        }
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
