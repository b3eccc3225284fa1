// Stand-in of the host platform's class kd.bos.report.ReportList: the list of a report. Its columns
// start as the report's metadata "columns" (key to field type) and plug-ins may add more; each row
// holds a value in its column's type.
package kd.bos.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.control.Control;

public class ReportList extends Control {
    private List<AbstractReportColumn> columns;
    private List<DynamicObject> rows = new ArrayList<>();

    /** The columns: the metadata's, then those the plug-ins added. */
    public List<AbstractReportColumn> getColumns() {
        if (columns == null) {
            columns = new ArrayList<>();
            Map<String, String> declared = ((kd.bos.mvc.report.ReportView) getView()).declaredColumns();
            for (Map.Entry<String, String> c : declared.entrySet()) {
                ReportColumn column = new ReportColumn();
                column.setFieldKey(c.getKey());
                column.setCaption(new LocaleString(c.getKey()));
                column.setFieldType(c.getValue());
                columns.add(column);
            }
        }
        return columns;
    }

    public IReportListModel getReportModel() {
        return rows::get;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The rows the report list shows. */
    public void setRows(List<DynamicObject> shown) {
        rows = shown;
    }

    /** The rows of a query: a field takes the type of the column of its name (in any case). */
    public List<DynamicObject> toRows(DataSet ds) {
        DynamicObjectType type = new DynamicObjectType("reportrow");
        String[] names = ds.getRowMeta().getFieldNames();
        for (String name : names) {
            ReportColumn column = column(getColumns(), name);
            type.addProperty(new DynamicSimpleProperty(column == null ? name : column.getFieldKey(),
                    column == null ? Object.class : javaType(column.getFieldType()), null));
        }
        List<DynamicObject> list = new ArrayList<>();
        for (Row row : ds) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                obj.set(type.getProperties().get(i).getName(), row.get(i));
            }
            list.add(obj);
        }
        return list;
    }

    private static ReportColumn column(List<AbstractReportColumn> list, String name) {
        for (AbstractReportColumn c : list) {
            ReportColumn found = c instanceof ReportColumnGroup ? column(((ReportColumnGroup) c).getChildren(), name)
                    : (name.equalsIgnoreCase(c.getFieldKey()) ? (ReportColumn) c : null);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Class<?> javaType(String fieldType) {
        switch (fieldType == null ? "" : fieldType) {
            case "text":
                return String.class;
            case "integer":
                return Integer.class;
            case "long":
                return Long.class;
            case "decimal":
                return java.math.BigDecimal.class;
            case "date":
            case "datetime":
                return Date.class;
            default:
                return Object.class;
        }
    }
}
