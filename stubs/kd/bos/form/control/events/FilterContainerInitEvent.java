// Stand-in of the host platform's class kd.bos.form.control.events.FilterContainerInitEvent: the
// filter panel's initialisation; its source is the panel.
package kd.bos.form.control.events;

import java.util.EventObject;

public class FilterContainerInitEvent extends EventObject {
    public FilterContainerInitEvent(Object source) {
        super(source);
    }
}
