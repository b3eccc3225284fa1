// Stand-in of the host platform's class kd.bos.form.control.Tab: a tab control; picking one of its
// pages tells its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.standin.Journal;

public class Tab extends Control {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    /** Shows a page, as a plug-in does; the listeners are not told. */
    public void activeTab(String tabKey) {
        currentTab = tabKey;
        Journal.add("tab " + getKey() + " shows " + tabKey);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** The user picks a page: it is shown and the listeners hear it. */
    public void select(String tabKey) {
        activeTab(tabKey);
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(e);
        }
    }
}
