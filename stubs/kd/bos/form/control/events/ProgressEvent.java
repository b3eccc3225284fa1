// Stand-in of the host platform's class kd.bos.form.control.events.ProgressEvent: one poll of a
// progress bar; the listener sets the progress it shows.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {
    private int progress;

    public ProgressEvent(Object source) {
        super(source);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
