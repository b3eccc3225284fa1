// Stand-in of the host platform's interface kd.bos.form.events.SetFilterListener: hears a list
// control ask for its filters before it loads rows.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
