/*
 * Dialog that lists compensation operations in an entry grid, lets the user add, edit or remove
 * them, and manually compensates the parent's transaction with the focused one. The page cache key
 * "value" holds the operations as a JSON list of maps, kept in step with the grid rows and matched
 * to them by fid. New and edit open dtx_mcp_edit modally, and closedCallBack writes the returned
 * map both to the grid and to that list. On btnok the focused row's operation is looked up in the
 * cache and compensated through manuallyRetry with the xid passed in by the opener. On success the
 * form returns 1 to the parent and closes.
 */
package kd.bos.cbs.plugin.kdtx.rpt;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.cbs.plugin.kdtx.DtxCompensate;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kdtx.common.response.CompensateResponse;
import kd.bos.kdtx.sdk.compensate.Compensate;
import kd.bos.report.IReportView;

import org.apache.log4j.Logger;

/**
 * 选择操作并执行手工补偿
 */
public class McpSelectPlugin extends AbstractFormPlugin implements RowClickEventListener {
	private static final String BTN_OK = "btnok";
	private static final String BTN_NEW = "btnnew";
	private static final String BTN_EDIT = "btnedit";
	private static final String BTN_DELET = "btndelet";
	private static final String VALUE = "value";
	private static final String FID = "fid";
	private static final String FCODE = "fcode";
	private static final String FNAME = "fname";
	private static final String FADRESS = "fadress";
	private static final String ROW_KEY = "RowKey";

	/**
	 * Custom parameters expected from the opener: the transaction id to compensate, and the scene
	 * id passed on to the edit form.
	 */
	public static final String KEY_XID = "xid";
	public static final String KEY_SCENE_ID = "tx_sceneid";

	private static Compensate compensate = new DtxCompensate();
	private static Logger log = Logger.getLogger(McpSelectPlugin.class);
	private final String entryKey = "EntryEntity";
	public static final String selectedOperations = "selectedOperations";

	@Override
	public void initialize() {
		// 注册事件
		this.addClickListeners(BTN_OK, BTN_NEW, BTN_EDIT);
		// Toolbar item keys reach itemClick; click itself acts only on btnok.
		this.addItemClickListeners("advcontoolbarap");
		EntryGrid grid = this.getControl(entryKey);
		grid.addRowClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (BTN_OK.equalsIgnoreCase(key)) {
			this.returnData(key);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		// Lower-casing with a fixed locale keeps the match against the lowercase constants
		// independent of the server's default locale.
		switch (key.toLowerCase(Locale.ENGLISH)) {
		case BTN_NEW:
			this.barItemClick(BTN_NEW);
			break;
		case BTN_EDIT:
			this.barItemClick(BTN_EDIT);
			break;
		case BTN_DELET:
			this.deletRow();
			break;
		}
	}

	/**
	 * Removes the focused row from the grid and the operation with the same fid from the cached
	 * list. A focus outside the row range only shows a tip. Comparing through String.valueOf
	 * matches ids whatever numeric type each side holds.
	 */
	private void deletRow() {
		EntryGrid grid = this.getControl(entryKey);
		int rowIndex = grid.getEntryState().getFocusRow();
		if (rowIndex < 0 || rowIndex >= this.getModel().getEntryRowCount(entryKey)) {
			this.getView().showTipNotification(BosRes.get("bos-cbs-plugin", "McpEditPlugin_1","请先选择操作。"));
			return;
		}
		// Read before deleting, because afterwards the index points to another row or to none.
		String fid = String.valueOf(this.getModel().getValue(FID, rowIndex));
		this.getModel().deleteEntryRow(entryKey, rowIndex);
		List<Map<String, Object>> ops = this.getOps();
		if (ops != null) {
			ops.removeIf(op -> fid.equals(String.valueOf(op.get(FID))));
			this.getPageCache().put(VALUE, SerializationUtils.toJsonString(ops));
		}
	}

	/**
	 * Needs a focused row whose fid is found in the cache; otherwise it shows a tip. Success is
	 * reported on the parent report view only when doCompensate returns true.
	 */
	private void returnData(String operation) {

		Map<String, Object> selectedOp = this.getSelectedOperation();
		// An empty selection means no row has focus, and getCurrentOp then answers null as well.
		Map<String, Object> op = this.getCurrentOp(selectedOp.isEmpty() ? 0 : (long) selectedOp.get(FID));
		if (op == null) {
			this.getView().showTipNotification(BosRes.get("bos-cbs-plugin", "McpEditPlugin_1","请先选择操作。"));
			return;
		}
		if (!this.doCompensate(op)) {
			return;
		}
		IReportView reportView = (IReportView) this.getView().getParentView();
		reportView.showSuccessNotification(BosRes.get("bos-cbs-plugin", "McpEditPlugin_3","手工补偿成功。"));
		this.getView().returnDataToParent(1);
		this.getView().close();
	}

	/**
	 * Compensates the parent's transaction (xid) with the operation; shows the failure and answers
	 * false when the engine refuses or fails it.
	 */
	private boolean doCompensate(Map<String, Object> op) {
		Map<String, String> info = new HashMap<>();
		info.put(KEY_XID, (String) this.getView().getFormShowParameter().getCustomParam(KEY_XID));
		info.put(FCODE, (String) op.get(FCODE));
		info.put(FNAME, (String) op.get(FNAME));
		info.put(FADRESS, (String) op.get(FADRESS));
		// Sends a single request for one transaction. A non-empty wrong list means the engine
		// refused the operation; a non-empty error list means compensation failed.
		CompensateResponse response = compensate.manuallyRetry(Collections.singletonList(info));
		if (!response.getWrongTxList().isEmpty()) {
			this.getView().showTipNotification(BosRes.get("bos-cbs-plugin", "TXFormPlugin_3", "[%s] 不能进行此操作。", Joiner.on(",").join(response.getWrongTxList())));
			return false;
		}
		if (!response.getErrTxList().isEmpty()) {
			this.getView().showMessage(BosRes.get("bos-cbs-plugin", "McpEditPlugin_2", "[%s] 手工补偿失败。", Joiner.on(",").join(response.getErrTxList())));
			return false;
		}
		return true;
	}

	/**
	 * Reads the focused row's fields, or returns an empty map when no row has focus. Code, name
	 * and address are turned into strings, while fid keeps its model type, which callers cast to
	 * long.
	 */
	private Map<String, Object> getSelectedOperation() {
		Map<String, Object> op = new HashMap<>();
		EntryGrid entryGrid = this.getView().getControl(entryKey);
		int rowIndex = entryGrid.getEntryState().getFocusRow();
		if (rowIndex >= 0) {
			op.put(FID, this.getModel().getValue(FID, rowIndex));
			op.put(FCODE, this.getModel().getValue(FCODE, rowIndex).toString());
			op.put(FNAME, this.getModel().getValue(FNAME, rowIndex).toString());
			op.put(FADRESS, this.getModel().getValue(FADRESS, rowIndex).toString());
		}

		return op;
	}

	/**
	 * Null when nothing has been cached under "value". Each call builds a new list from JSON, so
	 * callers that change it must write it back to the cache.
	 */
	private List<Map<String, Object>> getOps() {
		String value = this.getPageCache().get(VALUE);
		return value == null ? null : SerializationUtils.fromJsonStringToList(value, Map.class);
	}

	/**
	 * Finds the cached operation whose fid equals key and stamps it with the focused row index as
	 * RowKey. The edit form returns that key so closedCallBack knows which grid row to update.
	 * Null when no row has focus, the cache is empty or no fid matches.
	 */
	private Map<String, Object> getCurrentOp(long key) {
		AbstractGrid grid = this.getView().getControl(entryKey);
		int rowKey = grid.getEntryState().getFocusRow();
		if (rowKey < 0) {
			return null;
		}
		List<Map<String, Object>> ops = this.getOps();
		if (ops == null) {
			return null;
		}
		for (Map<String, Object> op : ops) {
			if ((long) op.get(FID) == key) {
				op.put(ROW_KEY, rowKey);
				return op;
			}
		}
		return null;
	}

	/**
	 * Opens dtx_mcp_edit modally with the cached list and the scene id. For edit it also passes
	 * the focused operation as curOp; without one it shows a tip and opens nothing. The callback
	 * action id, "new" or "edit", tells closedCallBack how to apply the result.
	 */
	private void barItemClick(String key) {

		String sceneId = (String) this.getView().getFormShowParameter().getCustomParam(KEY_SCENE_ID);
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("dtx_mcp_edit");
		parameter.setCustomParam("ops", getOps());
		parameter.setCustomParam("sceneId", sceneId);
		if ("btnnew".equals(key)) {
			parameter.setCloseCallBack(new CloseCallBack(this, "new"));
		} else if ("btnedit".equals(key)) {
			Map<String, Object> selectedOp = this.getSelectedOperation();
			Map<String, Object> op = this.getCurrentOp(selectedOp.isEmpty() ? 0 : (long) selectedOp.get(FID));
			if (op == null) {
				this.getView().showTipNotification(BosRes.get("bos-cbs-plugin", "McpEditPlugin_1","请先选择操作。"));
				return;
			}
			parameter.setCustomParam("curOp", op);
			parameter.setCloseCallBack(new CloseCallBack(this, "edit"));
		} else {
			return;
		}

		this.getView().showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// No returned data means there is nothing to apply.
		if (e.getReturnData() == null) {
			return;
		}
		Map<String, Object> op = (Map<String, Object>) e.getReturnData();
		if (e.getActionId().equals("new")) {
			// The new row is filled, its operation is appended to the cache, and the row is
			// focused so that a following btnok or edit acts on it.
			int rowIndex = this.getModel().createNewEntryRow(entryKey);
			this.getModel().setValue(FID, op.get(FID), rowIndex);
			this.getModel().setValue(FADRESS, op.get(FADRESS), rowIndex);
			this.getModel().setValue(FCODE, op.get(FCODE), rowIndex);
			this.getModel().setValue(FNAME, op.get(FNAME), rowIndex);
			appendOp(op);
			this.focusRow(rowIndex);
		} else if (e.getActionId().equals("edit")) {
			// RowKey is the row index stamped by getCurrentOp. It is removed before caching so the
			// stored operation keeps only its own fields.
			int rowKey = (int) op.get(ROW_KEY);
			this.getModel().setValue(FADRESS, op.get(FADRESS), rowKey);
			this.getModel().setValue(FCODE, op.get(FCODE), rowKey);
			this.getModel().setValue(FNAME, op.get(FNAME), rowKey);
			op.remove(ROW_KEY);
			this.editOp(op);
		}
	}

	private void appendOp(Map<String, Object> op) {
		List<Map<String, Object>> ops = this.getOps();
		if (ops == null) {
			ops = new ArrayList<>();
		}
		ops.add(op);
		this.getPageCache().put(VALUE, SerializationUtils.toJsonString(ops));
	}

	/**
	 * Replaces the cached operation whose fid equals the edited one's and returns its position.
	 * When none matches it returns -1 and leaves the cache unchanged.
	 */
	private int editOp(Map<String, Object> opEdit) {
		List<Map<String, Object>> ops = this.getOps();
		if (ops == null) {
			ops = new ArrayList<>();
		}
		int i = 0;
		int index = -1;
		for (Map<String, Object> op : ops) {
			if (opEdit.get(FID).equals(op.get(FID))) {
				index = i;
				break;
			}
			i++;
		}
		if (index >= 0) {
			ops.set(index, opEdit);
			this.getPageCache().put(VALUE, SerializationUtils.toJsonString(ops));
		}
		return index;
	}

	/**
	 * Selects row i and passes i as the focus row, which getSelectedOperation and getCurrentOp
	 * read.
	 */
	private void focusRow(int i) {
		EntryGrid grid = this.getControl(entryKey);
		grid.selectRows(new int[] { i }, i);
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {

	}

	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {
		if (this.entryKey.equalsIgnoreCase(((Control) evt.getSource()).getKey())) {

		}
	}

}
