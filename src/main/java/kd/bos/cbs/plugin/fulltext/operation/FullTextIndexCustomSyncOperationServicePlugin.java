/*
 * Filters and caches a full-text custom sync entity around its save, enable, disable and delete
 * operations. On save, before the transaction, each valid bill's entryentity rows are narrowed to
 * those whose isfieldenable flag is true, so only enabled field rows are persisted. Enable and
 * disable write FISENABLE straight into T_FULLTEXT_CUSTSYNC for each bill and then evict the cache
 * entry keyed by the bill's primary key. Delete evicts the same cache entries when the operation
 * transaction begins.
 */
package kd.bos.cbs.plugin.fulltext.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cbs.plugin.fulltext.common.FullTextIndexCustomSyncCommon;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 全文检索自定义同步插件
 */
public class FullTextIndexCustomSyncOperationServicePlugin extends AbstractOperationServicePlugIn {

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		String operationKey = e.getOperationKey();
		if (operationKey.equals("save")) {
			List<ExtendedDataEntity> toSaveEntities = new ArrayList<ExtendedDataEntity>(16);
			for (ExtendedDataEntity validExtDataEntity : e.getValidExtDataEntities()) {
				// The filtered rows are put back into the same collection object with clear and
				// addAll, so the data entity that is saved holds only the enabled rows.
				DynamicObjectCollection entryEntities = (DynamicObjectCollection) validExtDataEntity.getDataEntity()
						.get("entryentity");
				DynamicObjectCollection toSaveEntryEntities = filterEntryEntities(entryEntities);
				entryEntities.clear();
				entryEntities.addAll(toSaveEntryEntities);
				toSaveEntities.add(validExtDataEntity);
			}
			e.getValidExtDataEntities().clear();
			e.getValidExtDataEntities().addAll(toSaveEntities);
		} else if (operationKey.equals("enable") || operationKey.equals("disable")) {
			// FISENABLE receives 1 for enable and 0 for disable.
			int enable = operationKey.equals("enable") ? 1 : 0;
			List<ExtendedDataEntity> rows = e.getValidExtDataEntities();
			for (ExtendedDataEntity row : rows) {
				updateEnable(enable, row);
			}
		}
	}

	private void updateEnable(int enable, ExtendedDataEntity row) {
		Object pkId = row.getBillPkId();
		String sql = "UPDATE T_FULLTEXT_CUSTSYNC SET FISENABLE=? WHERE FID = ?;";
		// The flag is written by direct SQL on the basedata route, so the new value does not
		// depend on the bill being saved.
		DB.update(DBRoute.basedata, sql, new Object[] { enable, pkId });
		// The cached entry for this bill is evicted after the update so that later reads load the
		// new flag.
		FullTextIndexCustomSyncCommon.removeCacheByEntityName(pkId);
	}

	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		String operationKey = e.getOperationKey();
		if (operationKey.equals("delete")) {
			for (DynamicObject dataEntity : e.getDataEntities()) {
				FullTextIndexCustomSyncCommon.removeCacheByEntityName(dataEntity.getPkValue());
			}
		}
	}

	/**
	 * Keeps entry order and drops disabled rows; for example, flags [true, false, true] give two
	 * rows. A null isfieldenable value fails when it is unboxed to boolean.
	 */
	private DynamicObjectCollection filterEntryEntities(DynamicObjectCollection entryEntities) {
		DynamicObjectCollection toSaveEntryEntities = new DynamicObjectCollection();
		for (DynamicObject dynamicObject : entryEntities) {
			boolean isFieldEnable = (Boolean) dynamicObject.get("isfieldenable");
			if (isFieldEnable) {
				toSaveEntryEntities.add(dynamicObject);
			}
		}
		return toSaveEntryEntities;
	}
}
