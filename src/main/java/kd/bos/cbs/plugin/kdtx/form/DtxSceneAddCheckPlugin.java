/*
 * Validates a new transaction scene before it is saved, and checks only a save operation on a form
 * opened in add-new status. The scene code must not already exist in t_cbs_dtx_tx_scenes, and the
 * app and business type fields, when filled, must match REGEX. The first failing check shows an
 * error, cancels the operation and stops.
 */
package kd.bos.cbs.plugin.kdtx.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

/**
 * @Description 全局事务场景新增前校验
 */
public class DtxSceneAddCheckPlugin extends AbstractBillPlugIn {

    public static final String SAVE = "save";

    /**
     * Must match the whole non-empty string against the character class; e.g. "fi_ar01" passes and
     * "fi ar" fails on the space.
     */
    private String REGEX="^[0-9a-zA-Z-_]+$";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate form = (FormOperate) args.getSource();
        String operateKey = form.getOperateKey();
        IDataModel dataModel = this.getModel();
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        String code = (String) dataModel.getValue("code");
        // Edit saves and other operations pass through unchecked, so saving an existing scene does
        // not trip the duplicate-code check.
        if (SAVE.equals(operateKey) && operationStatus.equals(OperationStatus.ADDNEW)) {
            // 查询是否已经新增过了
            if (existCode(code)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("场景编码已存在，请勿重复添加。", "DTXTxCompensateListPlugin_3", "bos-cbs-plugin"));
                // Cancelling stops the save, and the return keeps later checks from adding a
                // second message.
                args.setCancel(true);
                return;
            }

            String app = (String) dataModel.getValue("app");
            // Null or blank values skip the check. The value is trimmed before matching, so "
            // fi_ar " passes.
            if(app != null && app.trim().length()>0 && !app.trim().matches(REGEX)){
                this.getView().showErrorNotification(
                        ResManager
                            .loadKDString("属性[所属应用]必须是英文,数字,下划线或中划线。",
                                "DTXTxCompensateListPlugin_20",
                                "bos-cbs-plugin"));
                args.setCancel(true);
                return;
            }

            String businessType = (String) dataModel.getValue("business_type");
            if(businessType != null && businessType.trim().length()>0 && !businessType.trim().matches(REGEX)){
                this.getView().showErrorNotification(
                        ResManager
                            .loadKDString("属性[业务类型]必须是英文,数字,下划线或中划线。",
                                "DTXTxCompensateListPlugin_21",
                                "bos-cbs-plugin"));
                args.setCancel(true);
                return;
            }
        }
    }

    private boolean existCode(String code) {
        String sql = "select fid from t_cbs_dtx_tx_scenes where fcode = ?";
        // Any matching row makes next() true, so a single existing code is enough to report a
        // duplicate.
        return DB.query(DBRoute.base, sql, new Object[]{code}, resultSet -> {
            return resultSet.next();
        });
    }

}
