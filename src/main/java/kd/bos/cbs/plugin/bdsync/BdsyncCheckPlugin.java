/*
 * Form plugin for a sync-check dialog opened from a list of cbs_bdsync_config records. Before
 * binding, it shows the error text passed in as a custom parameter and hides the check-and-repair
 * button for sync status errors. When the donothing operation runs, it reads the entity number and
 * target route of the list's first selected config row. It then checks that entity's synced data
 * on that route and repairs the error rows found.
 */
package kd.bos.cbs.plugin.bdsync;

import java.util.EventObject;

import kd.bos.bdsync.BDSync;
import kd.bos.bdsync.BDSyncCheckMsg;
import kd.bos.bdsync.BDSyncImpl;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BdsyncCheckPlugin extends AbstractFormPlugin {

    private static final String ENTITY = "cbs_bdsync_config";

    private static final String ERROR_MESSAGE = "errormessages";

    private static final String CHECK_REPAIR_BTN = "checkrepair";

    private static final String CHECK_REPAIR_OP = "donothing";

    private static final String CHECK_ERROR = "CHECK_ERROR";

    private static final String SYNC_STATUS_ERROR = "SYNC_STATUS_ERROR";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers item-click handling for the checkrepair button. The repair itself runs in
        // beforeDoOperation under the donothing operation key.
        addItemClickListeners(CHECK_REPAIR_BTN);
    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        IFormView formView = this.getView();
        IDataModel dataModel = this.getModel();
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        String checkError = (String) formShowParameter.getCustomParam(CHECK_ERROR);
        String syncStatusError = (String) formShowParameter.getCustomParam(SYNC_STATUS_ERROR);
        String errorMessage = "";
        // When both parameters are set, SYNC_STATUS_ERROR wins. For example, CHECK_ERROR "a" with
        // SYNC_STATUS_ERROR "b" shows "b" with the button hidden. With neither set, the field is
        // set to an empty string.
        if (checkError != null) {
            errorMessage = checkError;
        }
        if (syncStatusError != null) {
            errorMessage = syncStatusError;
            // Repair is hidden for sync status errors, so it is offered only for check errors.
            formView.setVisible(false,CHECK_REPAIR_BTN);
        }
        dataModel.setValue(ERROR_MESSAGE, errorMessage);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IFormView formView = this.getView();
        // The parent view is cast to a list view, so this form must be opened from a list with at
        // least one selected row.
        IListView parentListView = (IListView)formView.getParentView();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (CHECK_REPAIR_OP.equals(operateKey)) {
            // Only the first selected row is checked, and any further selected rows are ignored.
            Object fid = parentListView.getSelectedRows().get(0).getPrimaryKeyValue();
            String entityNumber = getEntityNumber(fid);
            DBRoute targetRoute = getTargetRoute(fid);
            BDSync bdSync = new BDSyncImpl();
            //校核
            BDSyncCheckMsg bdSyncCheckMsg = bdSync.check(entityNumber, targetRoute);
            // Repair runs only on the rows the check reported. If it reported none, nothing is
            // changed.
            if (! bdSyncCheckMsg.getErrorInfos().isEmpty()) {
                //修复
                bdSync.repairErrorRow(entityNumber, targetRoute, bdSyncCheckMsg.getErrorInfos());
            }
            // The success notice is shown whether or not any rows needed repair.
            formView.showSuccessNotification(ResManager.loadKDString("修复成功。", "BdsyncCheckPlugin_0", "bos-cbs-plugin", new Object[0]));
        }
    }

    private String getEntityNumber(Object fid) {
        QFilter qFilter = new QFilter("id", "=", fid);
        // Looks up the config row by primary key and returns its entitynumber field.
        return (String) QueryServiceHelper.queryOne(ENTITY, "entitynumber", new QFilter[]{qFilter}).get("entitynumber");
    }

    private DBRoute getTargetRoute(Object fid) {
        // The route name stored in the config row's targetroute field becomes the DBRoute used by
        // both check and repair.
        return DBRoute.of(getTargetRouteField(fid));
    }

    private String getTargetRouteField(Object fid) {
        QFilter qFilter = new QFilter("id", "=", fid);
        return (String) QueryServiceHelper.queryOne(ENTITY, "targetroute", new QFilter[]{qFilter}).get("targetroute");
    }

}
