// Stand-in of the host platform's class kd.bos.form.control.AbstractGrid: a grid of rows; its state
// holds the row in focus.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;

public abstract class AbstractGrid extends Control {
    public IDataModel getModel() {
        return getView().getModel();
    }

    public EntryState getEntryState() {
        return new EntryState(focusRow());
    }

    /** The row in focus, or -1 when none is. */
    protected abstract int focusRow();
}
