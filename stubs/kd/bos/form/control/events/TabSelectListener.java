// Stand-in of the host platform's interface kd.bos.form.control.events.TabSelectListener.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent event);
}
