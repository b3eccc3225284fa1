/*
 * Lists tables whose DDL differs from their prototype table and repairs them through
 * TableManagerUtil.fixDDL on the route named by the "dbRouteKey" custom parameter. On opening, the
 * "inconsistentTableMap" custom parameter, which maps a prototype table to an array of table
 * names, becomes one row per prototype and table pair. "Fix all" repairs every row and closes the
 * form. "Fix" repairs the selected rows, removes them, and closes the form once none are left. Any
 * exception is logged and shown, and the form stays open with its rows.
 */
package kd.bos.cbs.plugin.sharding.edit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Iterator;

import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.cbs.plugin.sharding.common.util.TableManagerUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ShardingTableDDLFixEditPlugin extends AbstractFormPlugin implements Const {

	private static final Log logger = LogFactory.getLog(ShardingTableDDLFixEditPlugin.class);

	public void afterCreateNewData(EventObject e) {
		IFormView view = this.getView();
		JSONObject inconsistentTableMap = (JSONObject)view.getFormShowParameter().getCustomParam("inconsistentTableMap");
		IDataModel model = this.getModel();
		model.deleteEntryData("entryentity");
		if (null != inconsistentTableMap) {
			inconsistentTableMap.forEach((k, v) -> {
				// Map values that are not JSON arrays add no rows.
				if (v instanceof JSONArray) {
					Iterator<Object> iterator = ((JSONArray) v).iterator();
					while (iterator.hasNext()) {
						String toFixTable = (String) iterator.next();
						int rowIndex = model.createNewEntryRow("entryentity");
						model.setValue("prototype_table", k, rowIndex);
						model.setValue("inconsistent_table", toFixTable, rowIndex);
					}
				}
			});
		}
	}

	@Override
	public void registerListener(EventObject e) {
		this.addItemClickListeners(new String[] { "toolbarap" });
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		if ("bar_fix_all".equals(itemKey)) {
			String dbRouteKey = (String)view.getFormShowParameter().getCustomParam("dbRouteKey");
			DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
			// Without rows or a route key, nothing is done and no message is shown.
			if (!entryEntity.isEmpty() && null != dbRouteKey) {
				DBRoute dbRoute = DBRoute.of(dbRouteKey);
				try {
					// The fixes run inside the context that DB sets up for the XDB table manager
					// on this route. An exception stops the loop, so later rows are not attempted.
					DB.__setupExtContextForUsingXdbTableManager(dbRoute, false, () -> {
						entryEntity.forEach(dynamicObject -> TableManagerUtil.fixDDL(dbRoute, dynamicObject.getString("inconsistent_table")));
						return null;
					});
				} catch (Exception e) {
					logger.error("ShardingTableDDLValidateError", e.getMessage(), e);
					view.showErrMessage(ResManager.loadKDString("修复失败，ShardingTableDDLValidateError。",
							"ShardingTableDDLFixEditPlugin_0", "bos-cbs-plugin"), e.getMessage());
					return;
				}
				view.showMessage(ResManager.loadKDString("修复完成。", "ShardingTableDDLFixEditPlugin_1", "bos-cbs-plugin"));
				view.close();
			}
		} else if ("bar_fix".equals(itemKey)) {
			EntryGrid eg = (EntryGrid)this.getControl("entryentity");
			DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
			// Selected row indexes point into the entry collection read above, and each one is
			// used to fetch the table name to fix.
			int[] selectRows = eg.getSelectRows();
			String dbRouteKey = (String)view.getFormShowParameter().getCustomParam("dbRouteKey");
			if (selectRows.length > 0) {
				DBRoute dbRoute = DBRoute.of(dbRouteKey);
				try {
					DB.__setupExtContextForUsingXdbTableManager(dbRoute, false, () -> {
						for (int i = 0; i < selectRows.length; i++) {
							DynamicObject dynamicObject = entryEntity.get(selectRows[i]);
							TableManagerUtil.fixDDL(dbRoute, dynamicObject.getString("inconsistent_table"));
						}
						return null;
					});
				} catch (Exception e) {
					logger.error("ShardingTableDDLValidateError", e.getMessage(), e);
					view.showErrMessage(ResManager.loadKDString("修复失败，ShardingTableDDLValidateError。",
							"ShardingTableDDLFixEditPlugin_0", "bos-cbs-plugin"), e.getMessage());
					return;
				}
				// Rows are removed only after every selected fix succeeds. If a later fix throws,
				// rows already repaired stay in the list.
				model.deleteEntryRows("entryentity", selectRows);
				// The form closes only when the last row has been fixed; otherwise it stays open
				// for the remaining rows.
				if (model.getEntryEntity("entryentity").isEmpty()) {
					view.showMessage(ResManager.loadKDString("修复完成。", "ShardingTableDDLFixEditPlugin_1", "bos-cbs-plugin"));
					view.close();
				}
			} else {
				view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ShardingTableDDLFixEditPlugin_2", "bos-cbs-plugin"));
			}
		}
	}
}
