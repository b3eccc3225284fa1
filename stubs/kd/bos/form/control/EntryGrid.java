// Stand-in of the host platform's class kd.bos.form.control.EntryGrid: the grid of an entry.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends AbstractGrid {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private int focus = -1;

    private final List<kd.bos.entity.datamodel.events.PackageDataListener> packageDataListeners = new ArrayList<>();

    public void addPackageDataListener(kd.bos.entity.datamodel.events.PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /** Styles cells of the grid; the launcher prints them. */
    public void setCellStyle(List<kd.bos.entity.report.CellStyle> styles) {
        kd.bos.standin.Journal.add("cell styles of " + getKey() + ": " + styles);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    /** Selects rows of the entry and focuses one, as a plug-in does. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        focus = focusRow;
        ((kd.bos.standin.Model) getView().getModel()).focusRow(getKey(), focusRow);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** A deleted row leaves the selection; the selected rows after it move up one. */
    public void rowDeleted(int row) {
        selectRows = Arrays.stream(selectRows).filter(r -> r != row).map(r -> r > row ? r - 1 : r).toArray();
    }

    /** The focused row; once rows are deleted past it, the last row (or none). */
    @Override
    protected int focusRow() {
        return Math.min(focus, getView().getModel().getEntryRowCount(getKey()) - 1);
    }

    /** The edits of the entry's fields. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        EntryProp entry = (EntryProp) getView().getModel().getProperty(getKey());
        for (IDataEntityProperty p : entry.getItemType().getProperties()) {
            Control c = getView().getControl(p.getName());
            if (c instanceof FieldEdit && p != entry.getItemType().getPrimaryKey() && !"seq".equals(p.getName())) {
                edits.add((FieldEdit) c);
            }
        }
        return edits;
    }

    /** Shows the rows of the default filter row; the stand-in's grids have no default filter row. */
    public void getGridDataByDefaultFilterRow(java.util.List<Object> defaultFilterRows) {
    }

    /** Keeps the entry's rows whose fields equal the filter values (FieldName, Value lists). */
    public void getGridDataByFilter(java.util.List<java.util.Map<String, java.util.List<Object>>> filters) {
        for (java.util.Map<String, java.util.List<Object>> f : filters) {
            String field = String.valueOf(f.get("FieldName").get(0));
            Object value = f.get("Value").get(0);
            getModel().getEntryEntity(getKey()).removeIf(row -> !String.valueOf(row.get(field)).equals(String.valueOf(value)));
        }
    }
}
