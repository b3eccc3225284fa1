// Stand-in of the host platform's class kd.bos.form.field.FieldEdit: the edit of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.standin.Journal;

public class FieldEdit extends Control {
    private boolean mustInput;
    private final java.util.Set<Integer> lockedRows = new java.util.HashSet<>();

    public void setMustInput(boolean mustInput) {
        if (this.mustInput != mustInput && getView() != null) {
            Journal.add("mustinput " + getKey() + "=" + mustInput);
        }
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    /** The stand-in's launcher has no drag and drop, so this changes nothing it shows. */
    public void setDroppable(boolean droppable) {
    }

    /** Locks or unlocks the edit in one row of its entry; the stand-in ignores the edit's sub-key. */
    public void setEnable(String subKey, boolean enable, int row) {
        if (enable) {
            lockedRows.remove(row);
        } else {
            lockedRows.add(row);
        }
    }

    public boolean isLocked(int row) {
        return lockedRows.contains(row);
    }
}
