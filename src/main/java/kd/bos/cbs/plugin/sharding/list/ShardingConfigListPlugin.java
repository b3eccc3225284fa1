/*
 * Drives the sharding configuration list: it opens the add, edit, table-fix and runtime-info
 * forms, guards and cleans up deletes, and checks that shard tables share one structure. Delete
 * work is split into two phases. beforeDoOperation rejects the whole batch if any row is still in
 * effect, and otherwise clears fast-index rows and architecture. afterDoOperation removes task
 * records and, after the upgrade, detail records, but only when the delete succeeded. Table
 * validation goes through validateTableDDL, whose three-way result picks between a notice, silence
 * and the fix form. The nested data provider adds the strategy column and fills in a localized
 * strategy name on each row.
 */
package kd.bos.cbs.plugin.sharding.list;

import java.sql.SQLException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.cbs.plugin.sharding.common.util.TableManagerUtil;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardDetailUpgradUtil;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.repository.ShardArchiRepository;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.repository.ShardDetailRepository;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.tablemanager.TableManager;

public class ShardingConfigListPlugin extends AbstractListPlugin implements Const {

	private static final Log logger = LogFactory.getLog(ShardingConfigListPlugin.class);
	/**
	 * Assigned from XDBConfig.getTableManager() inside validateTableDDL's extended DB context. As
	 * a static field, it is shared by every instance of the plugin.
	 */
	static TableManager tm;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Routes clicks on the _toolbar_ items to itemClick.
		this.addItemClickListeners("_toolbar_");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		evt.getItemKey();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
			// Set on the edit form that the entity-number hyperlink opens, so closing that form
			// reloads the list and edits show. The add form's ADD_FORM_CALL_BACK reaches default
			// and triggers no refresh here.
			case "CONFIG_LIST_CALL_BACK":
				IFormView view = getView();
				view.updateView();
				break;

			default:
				break;
		}
	}

	/**
	 * A click on the entitynumber_name link skips the default link handling. It opens the selected
	 * config in edit status in a new main tab, with a close callback that refreshes this list.
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs hyperEvt) {
		String fieldName = hyperEvt.getFieldName();
		if ("entitynumber_name".equals(fieldName)) {
			hyperEvt.setCancel(true);
			ListSelectedRow row = ((BillList) hyperEvt.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo();
			BillShowParameter fsp = new BillShowParameter();
			fsp.setFormId("bos_cbs_shard_config");
			fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			fsp.setStatus(OperationStatus.EDIT);
			fsp.setCloseCallBack(new CloseCallBack(this, "CONFIG_LIST_CALL_BACK"));
			fsp.setCaption(
					ResManager.loadKDString("分表配置", "ShardingConfigEditPlugin_49", "bos-cbs-plugin"));
			fsp.setPkId(row.getPrimaryKeyValue());
			this.getView().showForm(fsp);
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		// The operation key picks one of four branches, and any other key passes through without
		// action.
		FormOperate op = (FormOperate) e.getSource();
		String operateKey = op.getOperateKey();
		IFormView view = this.getView();

		// 新增
		if ("tb_new".equals(operateKey)) {
			// Only opens the modal add form. The event is not cancelled here, and closedCallBack
			// does nothing for this form's ADD_FORM_CALL_BACK.
			FormShowParameter fps = new FormShowParameter();
			fps.setFormId("bos_cbs_add_config");
			fps.getOpenStyle().setShowType(ShowType.Modal);
			fps.setCaption(
					ResManager.loadKDString("新增分表配置", "ShardingConfigEditPlugin_50", "bos-cbs-plugin"));
			fps.setCloseCallBack(new CloseCallBack(this, "ADD_FORM_CALL_BACK"));
			this.getView().showForm(fps);
		}
		// 删除校验
		else if ("delete".equals(operateKey)) {
			// Stops at the first row that is still in effect; fast index and architecture are
			// cleared only after every selected row has passed the check.
			for (ListSelectedRow row : e.getListSelectedData()) {
				Object primaryKeyValue = row.getPrimaryKeyValue();
				String number = row.getNumber();
				// isEffective treats every status except DISABLE as in effect. One such row
				// cancels the whole delete, and nothing is cleared for the other rows.
				if (isEffective(primaryKeyValue)) {
					view.showTipNotification(
							ResManager.loadKDString("所选记录分片生效中，不允许删除：%s。",
									"ShardingConfigListPlugin_0", "bos-cbs-plugin", number),
							2000);
					e.setCancel(true);
					return;
				}
			}
			for (ListSelectedRow row : e.getListSelectedData()) {
				Object primaryKeyValue = row.getPrimaryKeyValue();
				String number = row.getNumber();

				// Fast-index rows are linked through a config field that holds the config's
				// primary key. This cleanup and clearArchi run before the delete itself, so they
				// are already done even if the delete then fails. The task and detail cleanup in
				// afterDoOperation differs, because it waits for success.
				QFilter qf = new QFilter("config", "=", primaryKeyValue);
				// 删除分片快速索引
				BusinessDataWriter.delete("bos_cbs_shard_fast_index", qf.toArray());

				// 清除分片架构信息
				ShardArchiRepository.get().clearArchi(number);
			}
		}

		// 校验表结构
		else if ("table_validate".equals(operateKey)) {
			// 取第一条选中记录
			String number = e.getListSelectedData().get(0).getNumber();
			// The first selected record's number is used as the entity number. The entity's alias
			// is the table name handed to the sharding config provider.
			IDataEntityType dt = ORM.create().getDataEntityType(number);
			ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(dt.getAlias());
			if(logger.isInfoEnabled()) {
				ShardingConfigProvider shardingConfigProvider = XDBConfig.getShardingConfigProvider();
				logger.info("ShardingConfigListPlugin shardingConfigProvider:"+shardingConfigProvider.toString()+"@shardingConfig:"+config+"@tableName:"+dt.getAlias());
			}
			// When the provider has no runtime sharding config for the table, sharding is treated
			// as off, so there is nothing to compare.
			if (null == config) {
				view.showTipNotification(
						ResManager.loadKDString("分片未启用，无需校验表结构。",
								"ShardingConfigListPlugin_2", "bos-cbs-plugin"),
						2000);
				return;
			} 
			else {
				ShardConfigEntity loadConfig = ShardConfigRepository.get().loadConfig(number);
				// The stored status must be ENABLE or DISANLING. Any other status gets the same
				// not-enabled notice.
				if (loadConfig.getConfigstatus() != ShardConfigStatusEnum.ENABLE
						&& loadConfig.getConfigstatus() != ShardConfigStatusEnum.DISANLING) {
					view.showTipNotification(
							ResManager.loadKDString("分片未启用，无需校验表结构。",
									"ShardingConfigListPlugin_2", "bos-cbs-plugin"),
							2000);
					return;
				} else {
					List<ShardingConfig> shardingConfigs = loadConfig.toShardingConfigs();
					Map<String, Set<String>> inconsistentTableMap = new HashMap<>(1);
					
					// There are three outcomes. null means the check failed and validateTableDDL
					// has already shown the error. true means every shard table matched. false
					// opens the fix form with the mismatches collected in inconsistentTableMap and
					// the entity's route key.
					Boolean validateTableDDL = validateTableDDL(shardingConfigs, inconsistentTableMap, DBRoute.of(dt.getDBRouteKey()));
					if (null == validateTableDDL) {
						return;
					} else if (validateTableDDL) {
						view.showTipNotification(
								ResManager.loadKDString("所有分片表结构一致。",
										"ShardingConfigListPlugin_1", "bos-cbs-plugin"),
								2000);
						return;
					} else {
						FormShowParameter fsp = new FormShowParameter();
						fsp.setFormId("bos_cbs_shard_table_fix");
						fsp.getCustomParams().put("inconsistentTableMap", inconsistentTableMap);
						fsp.getCustomParams().put("dbRouteKey", dt.getDBRouteKey());
						fsp.getOpenStyle().setShowType(ShowType.Modal);
						view.showForm(fsp);
						return;
					}
				}
			}
		}

		// 查看运行时信息
		else if ("view_runtime_info".equals(operateKey)) {
			// The status check uses the list's current selected row. The number for the runtime
			// list comes from the first row of the event's selection.
			BillList billList = this.getControl("billlistap");
			ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
			Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
			// isEnable accepts only ENABLE. A DISANLING config passes table validation but is
			// refused here, and the operation is cancelled.
			if (!isEnable(primaryKeyValue)) {
				view.showTipNotification(
						ResManager.loadKDString("分片未启用，无需查看运行时信息",
								"ShardingConfigListPlugin_4", "bos-cbs-plugin"),
						2000);
				e.setCancel(true);
				return;
			}

			// Opens the runtime-info bill list inside the template tree list form, in a new main
			// tab. The entity number is passed as the custom parameter number.
			ListShowParameter listShowParameter = new ListShowParameter();
			listShowParameter.setBillFormId("bos_cbs_shard_runtime");
			listShowParameter.setFormId("bos_templatetreelist");
			listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			String number = e.getListSelectedData().get(0).getNumber();
			listShowParameter.setCustomParam("number", number);
			listShowParameter.setCaption(
					ResManager.loadKDString("运行时信息：%s",
							"ShardingConfigListPlugin_5", "bos-cbs-plugin", number));
			getView().showForm(listShowParameter);
			return;
		}

	}

	/**
	 * 校验表结构
	 *
	 * @param shardingConfigs
	 * @param inconsistentTables
	 * @param dbRoute
	 * @return true 是；false 否；null 失败，已报错
	 */
	private Boolean validateTableDDL(List<ShardingConfig> shardingConfigs, Map<String, Set<String>> inconsistentTables,
			DBRoute dbRoute) {
		// The verdict rests only on whether inconsistentTables is empty after the tables are
		// validated, so TableManagerUtil.validate must record mismatches into that map. For
		// example, one mismatched table adds an entry, and the method returns false.
		boolean ret = false;
		try {
			// Validation runs inside an extended DB context bound to the entity's route. The table
			// manager is fetched within that context.
			DB.__setupExtContextForUsingXdbTableManager(dbRoute, false,
					()-> {
						tm = XDBConfig.getTableManager();
						shardingConfigs.forEach(sc -> {

							String table = sc.getTable();
							try {
								TableManagerUtil.validate(table, inconsistentTables);
							} catch (SQLException e1) {
								logger.error("ShardingTableDDLValidateError", e1.getMessage(), e1);
								this.getView().showErrMessage(
										ResManager.loadKDString("比较查询分片表失败，ShardingTableDDLValidateError。", "ShardingConfigListPlugin_3", "bos-cbs-plugin"), e1.getMessage());
								// This return leaves only the current forEach lambda. The
								// remaining tables are still validated, so the method can still
								// answer true or false after the error dialog is shown.
								return;
							}
						});
						// The callable's value is ignored. Results come back only through
						// inconsistentTables.
						return null;
					});

		} catch (Exception e) {
			// Any exception from the context call yields null, which beforeDoOperation reads as an
			// error that has already been reported.
			logger.error("ShardingTableDDLValidateError", e.getMessage(), e);
			this.getView().showErrMessage(
					ResManager.loadKDString("比较查询分片表失败，ShardingTableDDLValidateError。", "ShardingConfigListPlugin_3", "bos-cbs-plugin"), e.getMessage());
			return null;
		}

		if (inconsistentTables.isEmpty()) {
			ret = true;
		}
		return ret;
	}

	private boolean isEffective(Object primaryKeyValue) {
		// Loads the config by primary key and counts any status other than DISABLE as in effect.
		// The delete branch uses this to refuse removing such configs.
		DynamicObject configLoad = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bos_cbs_shard_config");
		String configStatus = configLoad.getString("configstatus");
		return !configStatus.equals(ShardConfigStatusEnum.DISABLE.getKey());
	}

	/**
	 * 仅‘启用’ 状态支持查看运行时信息
	 *
	 * @param primaryKeyValue
	 * @return true 可以；false 否
	 */
	private boolean isEnable(Object primaryKeyValue) {
		DynamicObject configLoad = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bos_cbs_shard_config");
		String configStatus = configLoad.getString("configstatus");
		return configStatus.equals(ShardConfigStatusEnum.ENABLE.getKey());
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs ae) {

		String operateKey = ae.getOperateKey();
		// A missing operation result counts as a failure, so cleanup runs only after a confirmed
		// successful delete.
		boolean success = (ae.getOperationResult() != null && ae.getOperationResult().isSuccess());

		if ("delete".equals(operateKey) && success) {
			BillList billList = this.getControl("billlistap");
			// Cleanup runs for every selected row, removing task records and details for each.
			for (ListSelectedRow currentSelectedRowInfo : billList.getSelectedRows()) {
				Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
				// Task records are matched by a config field equal to the deleted config's primary
				// key.
				QFilter qf = new QFilter("config", "=", primaryKeyValue);
				// 删除分片任务记录
				BusinessDataWriter.delete("bos_cbs_shard_task", qf.toArray());

				//升级后，删除实体对应分表详细信息
				String entityNumber = currentSelectedRowInfo.getNumber();
				// Detail records are removed by entity number, and only once the detail upgrade
				// has taken place.
				if (ShardDetailUpgradUtil.isUpgraded()) {
					ShardDetailRepository.get().deleteDetail(entityNumber);
				}
			}

		}

	}
	
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Swaps in ShardConfigDataProvider, so each list load gets the strategy column and its
		// localized name.
		args.setListDataProvider(new ShardConfigDataProvider());
    }
	
	/**
	 * List data provider that always queries strategy and derives a display name from it.
	 */
	static class ShardConfigDataProvider extends ListDataProvider {
		
		@Override
		public void setListFields(List<ListField> listFields) {
			// Appends a strategy field backed by a bare DynamicProperty before passing the list to
			// the parent, so the query also returns the raw strategy key.
			ListField listField = new ListField();
			listField.setListFieldKey("strategy");
			listField.setEntityName("bos_cbs_shard_config");
	        listField.setKey("strategy");
	        listField.setFieldName("strategy");
	        DynamicProperty dynamicProperty = new DynamicProperty();
			dynamicProperty.setName("strategy");
			listField.setFieldProp(dynamicProperty);
			listFields.add(listField);
			super.setListFields(listFields);
		}
		
		@Override
	    public DynamicObjectCollection getData(int start, int limit) {
		    DynamicObjectCollection rows = super.getData(start, limit);
            if(rows.isEmpty()) {
                return rows;
            }
            // If the returned row type has no strategy property, nothing can be mapped, and the
            // rows are returned unchanged.
            if(!rows.get(0).getDataEntityType().getProperties().containsKey("strategy"))
                return rows;
            for(DynamicObject row : rows){
                String strategy = row.getString("strategy");
                // Rows with an empty strategy are skipped, so their strategyzh_cn is never
                // written.
                if(StringUtils.isEmpty(strategy))
                    continue;
                String strategy_multilang = "";
                // Known strategy keys map to localized names; for example, HashModStrategy gets
                // the hash-modulo label. An unrecognized key leaves strategy_multilang as an empty
                // string.
                switch (strategy) {
					case "IDSequenceStrategy":
						strategy_multilang = ResManager.loadKDString("ID时序策略",
								"ShardingChooseStrategyEditPlugin_19", "bos-cbs-plugin");
						break;
					case "HashModStrategy":
						strategy_multilang = ResManager.loadKDString("哈希取模",
								"ShardingChooseStrategyEditPlugin_21", "bos-cbs-plugin");
						break;
					case "DateDayStrategy":
						strategy_multilang = ResManager.loadKDString("按日分片",
								"ShardingChooseStrategyEditPlugin_3", "bos-cbs-plugin");
						break;
					case "DateMonthStrategy":
						strategy_multilang = ResManager.loadKDString("按月分片",
								"ShardingChooseStrategyEditPlugin_7", "bos-cbs-plugin");
						break;
					case "DateYearStrategy":
						strategy_multilang = ResManager.loadKDString("按年分片",
								"ShardingChooseStrategyEditPlugin_10", "bos-cbs-plugin");
						break;
					case "DateModStrategy":
						strategy_multilang = ResManager.loadKDString("日期求模分片",
								"ShardingChooseStrategyEditPlugin_13", "bos-cbs-plugin");
						break;
					case "MapStrategy":
						strategy_multilang = ResManager.loadKDString("映射策略",
								"ShardingChooseStrategyEditPlugin_26", "bos-cbs-plugin");
						break;
					case "custom_strategy":
						strategy_multilang = ResManager.loadKDString("自定义策略",
								"ShardingChooseStrategyEditPlugin_23", "bos-cbs-plugin");
						break;
					default:
						break;
				}
                // Written for every row that has a strategy, so an unknown key sets strategyzh_cn
                // to an empty string.
                row.set("strategyzh_cn", strategy_multilang);
            }
			return rows;
        }
	}

}
