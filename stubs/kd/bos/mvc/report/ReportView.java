// Stand-in of the host platform's class kd.bos.mvc.report.ReportView: an open report form; a query
// hands the filter fields to the report's data plug-in (metadata "reportPlugin") and shows its rows.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.FormMeta;
import kd.bos.standin.Journal;

public class ReportView extends FormView {
    private final List<Object[]> rows = new ArrayList<>();

    public ReportView(FormMeta meta, FormShowParameter param, BaseView parent) {
        super(meta, param, parent);
    }

    /** Runs the report's query on the filter the form holds; returns the rows it shows. */
    public List<Object[]> query() {
        Map<String, Object> filter = new HashMap<>();
        for (IDataEntityProperty p : getModel().getDataEntityType().getProperties()) {
            filter.put(p.getName(), getModel().getValue(p.getName()));
        }
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(new FilterInfo(filter));
        rows.clear();
        try {
            AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(meta.source.getString("reportPlugin"))
                    .getDeclaredConstructor().newInstance();
            try (DataSet ds = plugin.query(param, null)) {
                Journal.add("report " + String.join(" | ", ds.getRowMeta().getFieldNames()));
                for (Row row : ds) {
                    Object[] values = new Object[ds.getRowMeta().getFieldCount()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = row.get(i);
                    }
                    rows.add(values);
                    Journal.add("  " + java.util.Arrays.toString(values));
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException("the report query failed: " + t, t);
        }
        return rows;
    }
}
