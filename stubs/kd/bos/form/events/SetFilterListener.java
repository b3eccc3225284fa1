// Stand-in of the host platform's interface kd.bos.form.events.SetFilterListener: hears a list
// control's query, to add its filters.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
