// Stand-in of the host platform's interface kd.bos.form.IFormView: an open form as its plug-ins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    String getPageId();

    String getEntityId();

    <T extends Control> T getControl(String key);

    void setEnable(Boolean enable, String... keys);

    void updateView(String key, int row);

    void updateControlMetadata(String key, java.util.Map<String, Object> config);

    void setVisible(Boolean visible, String... keys);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    /** Locks or unlocks fields in one row of their entry. */
    void setEnable(Boolean enable, int row, String... keys);

    void showErrMessage(String message, String title);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer millis);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer millis);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    OperationResult invokeOperation(String operateKey);

    void openUrl(String url);

    OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option);

    void updateView();

    void updateView(String key);

    IFormView getParentView();

    void returnDataToParent(Object data);

    void setReturnData(Object data);

    void close();

    IPageCache getPageCache();

    /** Downloads the file of a URL in the client. */
    void download(String url);

    /** Hands the actions this view holds for another view (a parent to refresh) to the client. */
    void sendFormAction(IFormView view);
}
