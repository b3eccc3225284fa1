// Stand-in of the host platform's class kd.bos.entity.operate.result.OperationResult.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final java.util.Map<Object, String> billNos = new java.util.LinkedHashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The number of each operated record, by primary key. */
    public java.util.Map<Object, String> getBillNos() {
        return billNos;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** The stand-in's error messages, one a failed check. */
    public List<String> getErrors() {
        return errors;
    }

    public void addError(String error) {
        errors.add(error);
        success = false;
    }
}
