// Stand-in of the host platform's class kd.bos.form.control.ProgressBar: while started, each poll
// (the launcher's "tick") asks its listeners for the progress and shows it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.standin.Journal;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int progress;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        if (started) {
            Journal.add("progress " + getKey() + " stopped");
        }
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public int getProgress() {
        return progress;
    }

    /** One poll of a started bar: the listeners set the progress shown. */
    public void poll() {
        if (!started) {
            return;
        }
        ProgressEvent e = new ProgressEvent(this);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        progress = e.getProgress();
        Journal.add("progress " + getKey() + " = " + progress + "%");
    }
}
