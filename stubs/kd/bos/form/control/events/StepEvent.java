// Stand-in of the host platform's class kd.bos.form.control.events.StepEvent: a step of a wizard
// was clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class StepEvent extends EventObject {
    private final int value;

    public StepEvent(Object source, int value) {
        super(source);
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
