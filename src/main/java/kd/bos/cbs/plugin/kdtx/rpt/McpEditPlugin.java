/*
 * Edit dialog for one compensation operation made of fid, code, name and address. When opened with
 * a curOp map it copies that map's fields into the model. On btnok it returns a new map holding
 * the edited fields and the RowKey from curOp, so the caller can update the matching grid row, and
 * then closes.
 */
package kd.bos.cbs.plugin.kdtx.rpt;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cbs.plugin.kdtx.DtxCompensate;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.kdtx.sdk.compensate.Compensate;

/**
 * 编辑编码
 */
public class McpEditPlugin extends AbstractFormPlugin {
    private static final String FID = "fid";
    private static final String FADRESS = "fadress";
    private static final String FCODE = "fcode";
    private static final String FNAME = "fname";
    private static final String ROW_KEY = "RowKey";

    private static Compensate compensate = new DtxCompensate();

    @Override
    public void registerListener(EventObject e) {
        // 注册事件
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // Null when the form is opened to create an operation; the fields then stay empty.
        Map<String, Object> op = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("curOp");

        if (op != null) {
            IDataModel model = this.getModel();
            model.setValue(FADRESS, op.get(FADRESS));
            model.setValue(FCODE, op.get(FCODE));
            model.setValue(FNAME, op.get(FNAME));
            model.setValue(FID, op.get(FID));
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            this.returnDataToParentAndClose();
        }
    }

    /**
     * Returns the operation (a new fid when it has none) with the edited row's RowKey, then closes.
     */
    private void returnDataToParentAndClose() {
        IDataModel model = this.getModel();
        Object fid = model.getValue(FID);
        Map<String, Object> op = new HashMap<>();
        // A new operation has fid null or 0 and gets a generated id here. An existing one keeps
        // its id, so the caller can match it in its cached list.
        op.put(FID, fid == null || Long.valueOf(0L).equals(fid) ? ID.genLongId() : fid);
        op.put(FCODE, model.getValue(FCODE));
        op.put(FNAME, model.getValue(FNAME));
        op.put(FADRESS, model.getValue(FADRESS));
        Map<String, Object> curOp = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("curOp");
        if (curOp != null) {
            // RowKey is passed through unchanged; it is the grid row index that the caller's
            // "edit" callback writes to.
            op.put(ROW_KEY, curOp.get(ROW_KEY));
        }
        this.getView().returnDataToParent(op);
        this.getView().close();
    }
}
