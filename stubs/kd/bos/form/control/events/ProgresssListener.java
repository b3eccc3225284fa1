// Stand-in of the host platform's interface kd.bos.form.control.events.ProgresssListener: hears a
// progress bar's polls.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
