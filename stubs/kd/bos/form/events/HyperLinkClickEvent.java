// Stand-in of the host platform's class kd.bos.form.events.HyperLinkClickEvent.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
    private final String fieldName;
    private final int rowIndex;

    private kd.bos.dataentity.entity.DynamicObject rowData;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    /** A click on a report row: the event carries the row's data. */
    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex, kd.bos.dataentity.entity.DynamicObject rowData) {
        this(source, fieldName, rowIndex);
        this.rowData = rowData;
    }

    public kd.bos.dataentity.entity.DynamicObject getRowData() {
        return rowData;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
