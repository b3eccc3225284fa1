// Stand-in of the host platform's class kd.bos.form.field.ComboEdit: a combo whose choices a
// plug-in may replace.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.standin.Journal;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = new ArrayList<>(comboItems);
        Journal.add("items " + getKey() + "=" + comboItems);
    }

    /** The choices a plug-in set, or null while the field's own items stand. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
