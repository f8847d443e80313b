/*
 * Stand-in for the platform result of an operation: success, the keys it touched, its messages and custom data.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {

    private boolean success = true;
    private String message;
    private boolean showMessage = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<String, String> customData = new HashMap<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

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

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** Adds another result's successes, errors and custom data to this one. */
    public void mergeOperateResult(OperationResult other) {
        successPkIds.addAll(other.successPkIds);
        errors.addAll(other.errors);
        customData.putAll(other.customData);
        success = success && other.success;
    }

    public void addErrorInfo(IOperateInfo info) {
        errors.add(info);
        success = false;
    }
}
