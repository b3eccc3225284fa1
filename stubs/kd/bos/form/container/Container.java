// Stand-in of the host platform's class kd.bos.form.container.Container: a panel of controls, bound to
// its form's model.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Map<String, Object>> added = new ArrayList<>();

    public IDataModel getModel() {
        return getView().getModel();
    }

    /** Adds controls at run time (each a map with its "key"). */
    public void addControls(List<Map<String, Object>> controls) {
        added.addAll(controls);
        for (Map<String, Object> c : controls) {
            kd.bos.standin.Journal.add("added " + c.get("key") + " to " + getKey());
        }
    }

    /** Whether a control of this key was added at run time. */
    public boolean hasAdded(String key) {
        return added.stream().anyMatch(c -> key.equals(c.get("key")));
    }
}
