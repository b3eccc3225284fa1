// Stand-in of the host platform's class kd.bos.form.control.EntryGrid: the grid of an entry.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends Control {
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
}
