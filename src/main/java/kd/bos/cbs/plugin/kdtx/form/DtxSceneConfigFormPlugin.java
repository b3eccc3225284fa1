/*
 * Bill plugin for creating, editing and viewing a transaction scene and its branch scenes through
 * a Compensate implementation. When opened in edit or view status, it loads the scene named by the
 * itemId custom parameter into the header fields and the entry grid, and keeps that id in the
 * hidden sceneid field. Clicking the toolbar save item reads the header and every entry row back
 * into a BaseTxSceneInfo, hands it to insertOrUpdateTxSceneInfo together with sceneid, then closes
 * the form. Both loaders follow the same order: fetch the scene, set the header, create the rows
 * in a batch, then fill them by index.
 */
package kd.bos.cbs.plugin.kdtx.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.kdtx.DtxCompensate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.kdtx.sdk.compensate.Compensate;
import kd.bos.kdtx.sdk.entity.BaseTxBranchSceneInfo;
import kd.bos.kdtx.sdk.entity.BaseTxSceneInfo;

public class DtxSceneConfigFormPlugin extends AbstractBillPlugIn {

    /**
     * Toolbar item key checked in itemClick.
     */
    public static final String SAVE = "save";

    /**
     * Entry grid holding the branch scene rows, with fields b_code, b_desc and b_remark.
     */
    public static final String ENTRYENTITY = "entryentity";

    /**
     * A single DtxCompensate instance, created when the class loads and shared by all plugin
     * instances.
     */
    private static Compensate compensate = getCompensateImpl();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, itemClick is not called for the toolbar items.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Header fields are copied as they are read; no validation happens in this method.
        if (SAVE.equals(key)) {
            IDataModel dataModel = this.getModel();
            String code = (String) dataModel.getValue("code");
            String txDesc = (String) dataModel.getValue("tx_desc");
            String app = (String) dataModel.getValue("app");
            String remark = (String) dataModel.getValue("remark");
            String sceneId = (String) dataModel.getValue("sceneid");
            BaseTxSceneInfo baseTxSceneInfo = new BaseTxSceneInfo();
            baseTxSceneInfo.setCode(code);
            baseTxSceneInfo.setName(txDesc);
            baseTxSceneInfo.setApp(app);
            baseTxSceneInfo.setRemark(remark);
            // sceneId为修改时传递过来的值，新增时为null
            baseTxSceneInfo.setId(sceneId);
            // Each entry row becomes one BaseTxBranchSceneInfo, in grid order, and the list is
            // sized to the row count up front.
            DynamicObjectCollection items = dataModel.getEntryEntity(ENTRYENTITY);
            // When there is no entry collection, the branch list is left unset on the scene info.
            if (items != null) {
                List<BaseTxBranchSceneInfo> baseTxBranchSceneInfoList = new ArrayList<>(items.size());
                for (DynamicObject item : items) {
                    String branchCode = item.getString("b_code");
                    String branchDesc = item.getString("b_desc");
                    String branchRemark = item.getString("b_remark");
                    BaseTxBranchSceneInfo branchSceneInfo = new BaseTxBranchSceneInfo();
                    branchSceneInfo.setCode(branchCode);
                    branchSceneInfo.setName(branchDesc);
                    branchSceneInfo.setRemark(branchRemark);
                    baseTxBranchSceneInfoList.add(branchSceneInfo);
                }
                baseTxSceneInfo.setBranchSceneInfoList(baseTxBranchSceneInfoList);
            }
            // Saves first and closes after. An exception from this call propagates before close,
            // which leaves the form open.
            this.compensate.insertOrUpdateTxSceneInfo(baseTxSceneInfo);
            this.getView().close();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        IDataModel dataModel = this.getModel();
        // 将数据设置到界面
        if (OperationStatus.EDIT == view.getFormShowParameter().getStatus()) {
            loadFormEditData(view, dataModel);
        } else if (OperationStatus.VIEW == view.getFormShowParameter().getStatus()) {
            loadFormViewData(view, dataModel);
        }
    }

    private void loadFormViewData(IFormView view, IDataModel dataModel) {
        // itemId from the opening page identifies the scene. The fetched info must carry a branch
        // list, because its size sets the number of grid rows.
        String itemId = (String)view.getFormShowParameter().getCustomParam("itemId");
        BaseTxSceneInfo txSceneInfo = this.compensate.getTxSceneInfoById(itemId);
        dataModel.setValue("code", txSceneInfo.getCode());
        dataModel.setValue("tx_desc", txSceneInfo.getName());
        dataModel.setValue("app", txSceneInfo.getApp());
        dataModel.setValue("remark", txSceneInfo.getRemark());
        // 设置隐藏id值，主要是用于后续修改使用，如果新增的话则是null
        dataModel.setValue("sceneid", itemId);

        List<BaseTxBranchSceneInfo> branchSceneInfoList = txSceneInfo.getBranchSceneInfoList();
        int rowCount = branchSceneInfoList.size();
        // Creates all rows at once, then fills them by index from 0 to rowCount - 1; an empty
        // branch list yields no rows.
        dataModel.batchCreateNewEntryRow(ENTRYENTITY, rowCount);

        for (int row = 0; row < rowCount; row++) {
            BaseTxBranchSceneInfo txBranchSceneInfo = branchSceneInfoList.get(row);
            dataModel.setValue("b_code", txBranchSceneInfo.getCode(), row);
            TextEdit bCodeEdit = (TextEdit) this.getControl("b_code");
            dataModel.setValue("b_desc", txBranchSceneInfo.getName(), row);
            TextEdit bDescEdit = (TextEdit) this.getControl("b_desc");
            dataModel.setValue("b_remark", txBranchSceneInfo.getRemark(), row);
            TextEdit bRemarkEdit = (TextEdit) this.getControl("b_remark");
        }
    }

    /**
     * Fills the form the same way as loadFormViewData, for a form opened in edit status.
     */
    private void loadFormEditData(IFormView view, IDataModel dataModel) {
        String itemId = (String)view.getFormShowParameter().getCustomParam("itemId");
        BaseTxSceneInfo txSceneInfo = this.compensate.getTxSceneInfoById(itemId);
        dataModel.setValue("code", txSceneInfo.getCode());
        TextEdit codeEdit = (TextEdit) this.getControl("code");
        dataModel.setValue("tx_desc", txSceneInfo.getName());
        dataModel.setValue("app", txSceneInfo.getApp());
        dataModel.setValue("remark", txSceneInfo.getRemark());
        // 设置隐藏id值，主要是用于后续修改使用，如果新增的话则是null
        dataModel.setValue("sceneid", itemId);

        List<BaseTxBranchSceneInfo> branchSceneInfoList = txSceneInfo.getBranchSceneInfoList();
        int rowCount = branchSceneInfoList.size();
        dataModel.batchCreateNewEntryRow(ENTRYENTITY, rowCount);

        for (int row = 0; row < rowCount; row++) {
            BaseTxBranchSceneInfo txBranchSceneInfo = branchSceneInfoList.get(row);
            dataModel.setValue("b_code", txBranchSceneInfo.getCode(), row);
            dataModel.setValue("b_desc", txBranchSceneInfo.getName(), row);
            dataModel.setValue("b_remark", txBranchSceneInfo.getRemark(), row);
        }
    }

    /**
     * Supplies the concrete Compensate held by the static field.
     */
    private static Compensate getCompensateImpl() {
        return new DtxCompensate();
    }

}
