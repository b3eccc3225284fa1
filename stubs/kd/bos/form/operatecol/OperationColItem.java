// Stand-in of the host platform's class kd.bos.form.operatecol.OperationColItem: an operation link of
// a list's operation column, which a plug-in may hide or lock row by row.
package kd.bos.form.operatecol;

public class OperationColItem {
    private final String operationKey;
    private boolean visible = true;
    private boolean locked;

    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public String toString() {
        return operationKey + (visible ? "" : " hidden") + (locked ? " locked" : "");
    }
}
