// Stand-in of the host platform's class kd.bos.dataentity.entity.DynamicObjectCollection: the rows
// of an entry or of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType type;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    /** The rows the grid says it has, which may be more than it holds. */
    private int rowCount = -1;

    /** The index of the first row held: the stand-in holds every row. */
    public int getStartRowIndex() {
        return 0;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }
}
