// Stand-in of the host platform's enum kd.bos.bill.OperationStatus: how a bill is opened.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW;

    public int getValue() {
        return ordinal();
    }
}
