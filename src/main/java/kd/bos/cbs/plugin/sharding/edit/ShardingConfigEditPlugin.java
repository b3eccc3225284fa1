/*
 * Backs the edit form for one horizontal sharding configuration record, and drives enabling and
 * resetting sharding for its entity. Buttons such as bar_enable, bar_reset and bar_clear_cache
 * only show a confirmation. A Yes answer on enable or reset runs validateShardingConfig where
 * needed and then invokes the real enable or reset operation. beforeDoOperation then checks the
 * lock and the stored status, writes the operation log, sets a transitional status and records the
 * read/write mark. afterDoOperation re-reads that status, saves a shard task, opens it and writes
 * an operate log; other toolbar items open related forms, and bar_fast_index dispatches the fast
 * index config under a distributed lock.
 */
package kd.bos.cbs.plugin.sharding.edit;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.sharding.common.entity.ShardingConfigEntity;
import kd.bos.cbs.plugin.sharding.common.util.ShardingStrategyFormUtils;
import kd.bos.cbs.plugin.sharding.service.ShardingConfigService;
import kd.bos.cbs.plugin.tools.OperateLogUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.instance.Instance;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardDetailUpgradUtil;
import kd.bos.xdb.entity.ShardFastIndexConfigEntity;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.enums.ShardFastIndexStatusEnum;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.enums.ShardTaskWarningStatusEnum;
import kd.bos.xdb.repository.ShardDetailRepository;
import kd.bos.xdb.repository.ShardFastIndexConfigRepository;
import kd.bos.xdb.service.ShardTaskService;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.strategy.cache.ShardingStrategyCacheCleaner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 水平分表数据配置插件
 */
public final class ShardingConfigEditPlugin extends ShardingConfigBasePlugin {

	/**
	 * Loaded reflectively in the static block; stays null if the class cannot be found, because
	 * the error is only logged.
	 */
	private static Class<?> linkEntryType;

	/**
	 * Assigned after linkEntryType in the same try, so it also stays null if the first lookup
	 * fails.
	 */
	private static Class<?> mulBasedataPropType;

	private static Logger log = LoggerFactory.getLogger(ShardingConfigEditPlugin.class);

	static {
		// A ClassNotFoundException is logged and swallowed, so class initialisation still succeeds
		// when either class is absent.
		try {
			linkEntryType = Class.forName("kd.bos.entity.LinkEntryType");
			mulBasedataPropType = Class.forName("kd.bos.entity.property.MulBasedataProp");
		} catch (ClassNotFoundException e) {
			log.error("class forname error: " + e.getMessage(), e);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Every branch reads the target entity from the model's number field and opens another
		// form; all branches except bar_close and bar_view first require XDB to be enabled.
		String itemKey = evt.getItemKey();
		IFormView view = this.getView();
		IDataModel model = this.getModel();

		if ("bar_close".equals(itemKey)) {
			// The changed flag is cleared first so that the close operation does not treat the
			// form as holding unsaved edits.
			model.setDataChanged(false);
			view.invokeOperation("close");
		} else if ("bar_view".equals(itemKey)) {
			String entityNumber = (String) model.getValue("number");

			ListShowParameter lsp = new ListShowParameter();
			// The entity number itself is used as the bill form id, so this opens the list of the
			// sharded entity's own data.
			lsp.setBillFormId(entityNumber);
			lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			view.showForm(lsp);
		} else if ("bar_alias".equals(itemKey)) {
			if (!DB.isXDBEnable()) {
				view.showMessage(ResManager.loadKDString("请先开启水平分表配置。", "ShardingConfigEditPlugin_2", "bos-cbs-plugin"));
				return;
			}

			String entityNumber = (String) model.getValue("number");

			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId("bos_cbs_shard_show_alias");
			fsp.setCustomParam("number", entityNumber);
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			view.showForm(fsp);
		} else if ("bar_calc".equals(itemKey)) {
			if (!DB.isXDBEnable()) {
				view.showMessage(ResManager.loadKDString("请先开启水平分表配置。", "ShardingConfigEditPlugin_2", "bos-cbs-plugin"));
				return;
			}

			String entityNumber = (String) model.getValue("number");
			// Current field values are passed even if unsaved, so the calculation form works on
			// what is on screen, not on what is stored.
			String shardFields = (String) model.getValue("shardingfields");
			String shardStrategy = (String) model.getValue("strategy");

			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId("bos_cbs_shard_calc_index");
			fsp.setCustomParam("number", entityNumber);
			fsp.setCustomParam("shardingfields", shardFields);
			fsp.setCustomParam("strategy", shardStrategy);
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			view.showForm(fsp);
		} else if ("bar_runtime_info".equals(itemKey)) {
			if (!DB.isXDBEnable()) {
				view.showMessage(ResManager.loadKDString("请先开启水平分表配置。", "ShardingConfigEditPlugin_2", "bos-cbs-plugin"));
				return;
			}

			String entityNumber = (String) model.getValue("number");
			
			ListShowParameter listShowParameter = new ListShowParameter();
			listShowParameter.setFormId("bos_cbs_shard_runtime");
			listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			listShowParameter.setCustomParam("number", entityNumber);
			// Both the strategy code and its display field are passed to the runtime list as they
			// stand in the model.
			listShowParameter.setCustomParam("strategy", model.getValue("strategy"));
			listShowParameter.setCustomParam("strategyzh_cn", model.getValue("strategyzh_cn"));
			this.getView().showForm(listShowParameter);
		}
	}

	/**
	 * 分发快速索引配置
	 */
	private void dispatchFastIndexConfig() {
		// Finds or creates the single fast index record for this config primary key and entity
		// number, then opens it in edit mode by primary key.
		IDataModel model = this.getModel();
		IFormView view = this.getView();

		BillShowParameter fsp = new BillShowParameter();
		fsp.setFormId("bos_cbs_shard_fast_index");

		Map<String, Object> map = new HashMap<>();
		// strategyparams is parsed into Properties, and the indices key holds the fast index
		// fields; when it is absent, indices stays null and a new record's index fields are left
		// unset.
		Properties properties = ShardingStrategyFormUtils
				.convertString2Properties((String) model.getValue("strategyparams"));
		String indices = properties.getProperty("indices");

		// Built up front, but saved only when no existing record matches the filter below.
		DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_cbs_shard_fast_index");
		if (indices != null) {// 快速索引字段从策略参数中获取
			map.put("indices", indices);
			newDynamicObject.set("fastindex", indices);
			newDynamicObject.set("lastfastindex", indices);
		}

		Object configPK = model.getDataEntity().getPkValue();
		String shardFields = (String) model.getValue("shardingfields");
		String entityNumber = (String) model.getValue("number");

		map.put("config", configPK);
		map.put("shardingfields", shardFields);
		map.put("number", entityNumber);
		// The flag is passed as the string "true", not as a boolean.
		map.put("indexMoveTask", "true");

		fsp.setCustomParam("shardEntityInfoMap", map);// 保存实体的分片信息

		// The match is on both config and entitynumber, so one record exists per config and entity
		// pair.
		QFilter qFilter = new QFilter("config", "=", configPK).and("entitynumber", "=", entityNumber);
		String selectFields = "id,createtime,modifytime,fastindex,lastfastindex,rwmark,operationlog";
		DynamicObject fastIndexConfig = BusinessDataServiceHelper.loadSingle("bos_cbs_shard_fast_index", selectFields,
				qFilter.toArray());
		if (fastIndexConfig != null) {
			// The primary key is cast to Long. Example: a record modified at 10:00 and a
			// successful shardenable task created at 11:00 means a re-enable, so the index fields
			// are overwritten with the current indices and rwmark is cleared before saving.
			if (hasReactivateShard(fastIndexConfig, (Long) configPK)) {// 如果分表任务有重新启用,修改配置
				fastIndexConfig.set("fastindex", indices);
				fastIndexConfig.set("lastfastindex", indices);
				fastIndexConfig.set("rwmark", "");// 清空读写锁标记
				SaveServiceHelper.save(new DynamicObject[] { fastIndexConfig });
			}
			fsp.setPkId(fastIndexConfig.get("id"));
		} else {
			// The id is generated here so the record can be saved before the form opens and then
			// opened by that key.
			long id = DB.genGlobalLongId();
			// 打开快速索引配置界面,通过传递config和entitynumber
			newDynamicObject.set("id", id);
			newDynamicObject.set("config", configPK);
			newDynamicObject.set("entitynumber", entityNumber);
			newDynamicObject.set("status", "0");
			SaveServiceHelper.save(new DynamicObject[] { newDynamicObject });
			fsp.setPkId(id);
		}

		// Edit status is safe in both branches, because by now a stored record exists for the
		// chosen primary key.
		fsp.setStatus(OperationStatus.EDIT);
		fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		view.showForm(fsp);
	}

	/**
	 * 判断配置后有重新启用分表
	 * 
	 * @param fastOrArchiConfig 当前快速索引配置
	 * @param configPK 分表配置主键
	 * @return 最新成功的启用分表任务是否晚于配置修改时间
	 */
	private boolean hasReactivateShard(DynamicObject fastOrArchiConfig, Long configPK) {
		// The record's modifytime is the reference point, so any later edit of the fast index
		// config resets the comparison.
		Date modifytime = (Date) fastOrArchiConfig.get("modifytime");
		QFilter filter = new QFilter("tasktype", "=", "shardenable").and("config", "=", configPK).and("taskstatus", "=",
				ShardTaskStatusEnum.SUCCESS.getKey());
		DynamicObjectCollection taskCollection = QueryServiceHelper.query("bos_cbs_shard_task", "id, createtime",
				filter.toArray(), "createtime desc");
		// Takes the first row because the query sorts by createtime descending, so row 0 is the
		// latest successful enable task. If no such task exists, there is no re-enable.
		if (taskCollection.isEmpty()) {
			return false;
		}
		DynamicObject task = taskCollection.get(0);
		Date taskCreatetime = (Date) task.get("createtime");
		// The comparison is strict: a task created at exactly modifytime does not count as a
		// re-enable.
		return taskCreatetime.after(modifytime);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// The base class handles the event first; this override acts only on a Yes answer.
		super.confirmCallBack(messageBoxClosedEvent);
		if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			// These callback ids match the listeners created for bar_enable, bar_reset and
			// bar_clear_cache in beforeDoOperation.
			if (messageBoxClosedEvent.getCallBackId().equals("enableSharding")) {
				// Only enable is gated by validation; reset is invoked without parsing the
				// strategy.
				if (validateShardingConfig()) {
					getView().invokeOperation("enable");
				}
			} else if (messageBoxClosedEvent.getCallBackId().equals("resetSharding")) {
				getView().invokeOperation("reset");
			} else if (messageBoxClosedEvent.getCallBackId().equals("clearCache")) {
				clearAllNodeCache();
			}
		}
	}

	/**
	 * 校验当前分表配置的信息是否正确，可创建出有效的 shard config
	 * 
	 * @return true - 解析成功，false - 解析异常
	 */
	private boolean validateShardingConfig() {
		try {
			// The entity number comes from the base class's selected-entity map, not from the
			// model's number field.
			String entityNumber = this.getSelectedEntityNumberAndNameMap().get("number");

			IDataModel model = this.getModel();

			// 封装 ShardConfigEntity
			ShardConfigEntity se = new ShardConfigEntity();
			se.setEntitynumber(entityNumber);
			se.setShardingfields((String) model.getValue("shardingfields"));
			se.setStrategy((String) model.getValue("strategy"));
			se.setStrategyparams((String) model.getValue("strategyparams"));
			// The fields are split on commas, so "a,b" gives two sharding properties; a null field
			// throws here and is reported by the catch below.
			se.setShardingProperties(se.getShardingfields().split(","));

			// 创建 ShardConfigs，并监测合法性
			se.toShardingConfigs();

			// The stored shard detail for this entity is deleted only after validation succeeds.
			if (ShardDetailUpgradUtil.isUpgraded()) {
				ShardDetailRepository.get().deleteDetail(entityNumber);
			}

			return true;
		} catch (Exception e) {
			// Any exception, including one from deleteDetail, ends up here, so enable is not
			// invoked and the stored detail may already be gone.
			this.getView().showMessage("Incorrect config: " + e.getMessage());
			return false;
		}

	}

	private void clearAllNodeCache() {
		String number = (String) (this.getModel().getValue("number"));
		// The cache is keyed by the entity's table alias, looked up through ORM from the form's
		// number field.
		IDataEntityType dt = ORM.create().getDataEntityType(number);

		// One boolean drives both the message shown and the result text written to the operate
		// log.
		boolean ret = ShardingStrategyCacheCleaner.clearStrategyCache(dt.getAlias());
		if (ret) {
			this.getView().showMessage(ResManager.loadKDString("清理成功。", "ShardingConfigEditPlugin_15", "bos-cbs-plugin"));
		} else {
			this.getView().showMessage(ResManager.loadKDString("清理失败。", "ShardingConfigEditPlugin_16", "bos-cbs-plugin"));
		}

		String opName = ResManager.loadKDString("清除缓存", "ShardingConfigEditPlugin_22", "bos-cbs-plugin");
		String resultStr = ret ? ResManager.loadKDString("成功", "ShardingConfigEditPlugin_24", "bos-cbs-plugin")
				: ResManager.loadKDString("失败", "ShardingConfigEditPlugin_25", "bos-cbs-plugin");
		// The log uses the base class's entity number, defaulting to an empty string when it is
		// missing.
		String entityNumber = this.getSelectedEntityNumberAndNameMap().getOrDefault("number", "");
		String opDesc = String.format(
				ResManager.loadKDString("编号%1$s，清除缓存%2$s。", "ShardingConfigEditPlugin_23", "bos-cbs-plugin"),
				entityNumber, resultStr);
		OperateLogUtil.insertSimpleOperateLog(this.getView(), this.getModel().getDataEntityType().getName(), opName,
				opDesc, RequestContext.get().getOrgId());
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		// Two groups are handled: the real enable and reset operations, which prepare the record
		// before it is saved, and the bar_ buttons, which only confirm or dispatch.
		FormOperate op = (FormOperate) e.getSource();
		String operateKey = op.getOperateKey();
		IFormView view = this.getView();
		IDataModel model = this.getModel();

		if ("enable".equals(operateKey) || "reset".equals(operateKey)) {
			// Stays false for reset, which selects the DISABLE text in the log and the DISANLING
			// status below.
			boolean toEnable = false;

			Map<String, String> map = this.getSelectedEntityNumberAndNameMap();
			String entityNumber = map.get("number");// 获取 entity
			if ("enable".equals(operateKey)) {
				String shardingFields = (String) this.getModel().getValue("shardingfields");
				// Rejects null, empty and a single space only; other whitespace-only values pass.
				if (shardingFields == null || " ".equals(shardingFields) || shardingFields.length() == 0) {
					this.getView().showMessage(
							ResManager.loadKDString("请选择分片字段。", "ShardingConfigEditPlugin_6", "bos-cbs-plugin"));
					e.setCancel(true);
					return;
				}

				toEnable = true;
			}

			if ("reset".equals(operateKey)) {
				// Reset is refused while the entity's fast index config is ENABLING; a missing
				// fast index config does not block it.
				ShardFastIndexConfigEntity fastIndexConfigEntity = ShardFastIndexConfigRepository.get()
						.loadFastIndexConfig(entityNumber);
				if (fastIndexConfigEntity != null) {
					ShardFastIndexStatusEnum shardFastIndexStatus = fastIndexConfigEntity.getShardFastIndexStatus();
					if (ShardFastIndexStatusEnum.ENABLING == shardFastIndexStatus) {
						this.getView().showMessage(ResManager.loadKDString("快速索引配置中，不能还原分片。",
								"ShardingConfigEditPlugin_17", "bos-cbs-plugin"));
						e.setCancel(true);
						return;
					}
				}
			}

			// 检查锁(load & save)
			Boolean lockValid = ShardingStrategyFormUtils.shardingLock("config", entityNumber);
			if (lockValid != null && !lockValid) {
				this.getView().showMessage(ResManager.loadKDString("配置已被操作，请先检查配置的正确性。", "ShardingConfigEditPlugin_7",
						"bos-cbs-plugin"));
				e.setCancel(true);
				return;
			}

			// 加锁期间检查数据状态（是否处于启/停用）
			ShardingConfigEntity shardingConfigEntity = ShardingConfigService.get()
					.queryShardingConfigByEntityName(entityNumber);
			String configStatus = shardingConfigEntity.getConfigStatus();
			if (configStatus != null && (!configStatus.equals(ShardConfigStatusEnum.ENABLE.getKey())
					&& !configStatus.equals(ShardConfigStatusEnum.DISABLE.getKey()))) {
				this.getView().showMessage(ResManager.loadKDString("数据尚未迁移完成，不允许更改：%s。",
						"ShardingConfigEditPlugin_8", "bos-cbs-plugin",
						ShardConfigStatusEnum.from(configStatus).getValue()));
				// The lock is released before cancelling so that a refused change does not leave
				// the config locked.
				ShardingStrategyFormUtils.releaseShardingConfigLock();
				e.setCancel(true);
				return;
			}

			// 在此处修改状态与日志
			String ip = NetAddressUtils.getLocalIpAddress();
			RequestContext rc = RequestContext.get();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Builds one line with the timestamp, target status, instance@ip, entity, account and
			// tenant; getSpliceOperationLog then joins it onto the stored log.
			String operationLog = String.format(ResManager.loadKDString(
					"%1$s -> set shard status : %2$s, instance=%3$s@%4$s，entity=%5$s，account=%6$s，tenant=%7$s.",
					"ShardingConfigEditPlugin_9", "bos-cbs-plugin"), sdf.format(new Date()),
					toEnable ? ShardConfigStatusEnum.ENABLE.getValue() : ShardConfigStatusEnum.DISABLE.getValue(),
					Instance.getInstanceId(), ip, entityNumber, rc.getAccountId(), rc.getTenantId());
			operationLog = ShardingStrategyFormUtils.getSpliceOperationLog(shardingConfigEntity.getOperationLog(),
					operationLog);

			model.setValue("operationlog", operationLog);
			// 这里toEnable意思代表开启分表
			if (toEnable) {
				// A transitional status is written on purpose: afterDoOperation pushes a task only
				// when the status is neither ENABLE nor DISABLE.
				model.setValue("configstatus", ShardConfigStatusEnum.ENABLING.getKey());
			} else {
				model.setValue("configstatus", ShardConfigStatusEnum.DISANLING.getKey());
			}
			// 通知限制表读写，并记录读写标记
			String tableRW = ShardingManager.get()
					.notifyLimitTableRW(ORMConfiguration.innerGetDataEntityType(shardingConfigEntity.getEntityNumber(), null).getAlias(),
							false);
			model.setValue("rwmark", tableRW);
			// The lock is released on this success path and when the status check above cancels.
			ShardingStrategyFormUtils.releaseShardingConfigLock();
		} else if ("bar_enable".equals(operateKey) || "bar_reset".equals(operateKey)) {
			if (DB.isXDBEnable()) {
				// submitChangeTask runs before the duplicate-config check below, so it is called
				// even when that check stops the action.
				String entityNumber = (String) model.getValue("number");
				ShardTaskService.get().submitChangeTask(entityNumber);
				IDataEntityType dt = ORM.create().getDataEntityType(entityNumber);
				//先判断当前实体对应的表是否已经存在其他config对象
				ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(dt.getAlias().toLowerCase());
				if(null != config && !config.getName().equalsIgnoreCase(entityNumber)) {
					view.showMessage(ResManager.loadKDString("已存在同表分片配置：%s", "ShardingAddConfigEditPlugin_3", "bos-cbs-plugin", dt.getAlias().toLowerCase()));
					return;
				}
				if ("bar_enable".equals(operateKey)) {
					String confirmTip = ResManager.loadKDString("启用过程中表单读写操作会被锁定，业务将无法进行操作，是否确认？",
							"ShardingConfigEditPlugin_0",
							"bos-cbs-plugin");
					// The id "enableSharding" must match confirmCallBack, which validates and then
					// invokes the enable operation.
					ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("enableSharding");
					view.showConfirm(confirmTip, MessageBoxOptions.YesNo,
							ConfirmTypes.Default, confirmCallBackListener);
				} else if ("bar_reset".equals(operateKey)) {
					String confirmTip = ResManager.loadKDString("还原过程中表单读写操作会被锁定，业务将无法进行操作，是否确认？",
							"ShardingConfigEditPlugin_1",
							"bos-cbs-plugin");
					ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("resetSharding");
					view.showConfirm(confirmTip, MessageBoxOptions.YesNo,
							ConfirmTypes.Default, confirmCallBackListener);
				}
			}else {
				view.showMessage(ResManager.loadKDString("请先开启水平分表配置。", "ShardingConfigEditPlugin_2", "bos-cbs-plugin"));
			}
		}else if("bar_clear_cache".equals(operateKey)) {
			if (!DB.isXDBEnable()) {
				view.showMessage(ResManager.loadKDString("请先开启水平分表配置。", "ShardingConfigEditPlugin_2", "bos-cbs-plugin"));
				return;
			}
			
			String confirmTip = ResManager.loadKDString("清除该配置所有节点本地缓存，是否确认？", "ShardingConfigEditPlugin_14", "bos-cbs-plugin");
			// On Yes, confirmCallBack calls clearAllNodeCache for this entity's table alias.
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("clearCache");
			view.showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
		}else if("bar_fast_index".equals(operateKey)) {
			// 快速索引
			if (!DB.isXDBEnable()) {
				view.showMessage(ResManager.loadKDString("请先开启水平分表配置。", "ShardingConfigEditPlugin_2", "bos-cbs-plugin"));
				return;
			}
	
			String entityNumber = (String) model.getValue("number");
			
			// 此处使用分布式锁，防止节点重复分发配置
			DLock dLock = DLock.create("/xdbsharding/fastIndexConfig_dispatch/" + entityNumber);
			
			// tryLock does not wait: if another holder has the lock, nothing is dispatched and no
			// message is shown; try-with-resources closes the lock either way.
			try (DLock ignored = dLock) {
				if(dLock.tryLock()) {
					//分发配置
					dispatchFastIndexConfig();
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		String operateKey = e.getOperateKey();
		// Runs after the enable or reset operation triggered from confirmCallBack, using the
		// transitional status set in beforeDoOperation.
		if ("enable".equals(operateKey) || "reset".equals(operateKey)) {
			// 在此处推送任务
			IDataModel model = this.getModel();

			IFormView view = this.getView();
			// The status is checked twice, first in the form and then freshly loaded by primary
			// key, and a task is pushed only if both are still transitional.
			String configStatus = (String) model.getValue("configstatus");
			// 如果已经停用或启用直接返回
			if (configStatus.equals(ShardConfigStatusEnum.DISABLE.getKey())
					|| configStatus.equals(ShardConfigStatusEnum.ENABLE.getKey())) {
				return;
			}
			// 重新调用实体,再确认一下
			Object pkValue = model.getDataEntity().getPkValue();
			DynamicObject configLoaded = BusinessDataServiceHelper.loadSingle(pkValue, "bos_cbs_shard_config");
			String configStatusLoaded = configLoaded.getString("configstatus");
			if (configStatusLoaded.equals(ShardConfigStatusEnum.DISABLE.getKey())
					|| configStatusLoaded.equals(ShardConfigStatusEnum.ENABLE.getKey())) {
				return;
			}
			boolean toEnable = false;
			if ("enable".equals(operateKey)) {
				toEnable = true;
			}

			// 推送任务
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_cbs_shard_task");

			dynamicObject.set("config", model.getDataEntity().getPkValue());
			// The task type follows the operate key: enable gives SHARDENABLE, and reset gives
			// SHARDDISABLE.
			dynamicObject.set("tasktype",
					toEnable ? ShardTaskTypeEnum.SHARDENABLE.getKey() : ShardTaskTypeEnum.SHARDDISABLE.getKey());
			dynamicObject.set("tasknode", ShardTaskNodeEnum.CLUSTERTBLOCK.getKey());
			dynamicObject.set("taskstatus", ShardTaskStatusEnum.UNEXECUTED.getKey());
			dynamicObject.set("warningstatus", ShardTaskWarningStatusEnum.NORMAL.getKey());
			dynamicObject.set("entitynumber", this.getSelectedEntityNumberAndNameMap().get("number"));
			dynamicObject.set("shardingfields", model.getValue("shardingfields"));
			dynamicObject.set("strategyparams", model.getValue("strategyparams"));
			// The strategyzh_cn column of the task receives the strategy code field, not its
			// display field.
			dynamicObject.set("strategyzh_cn", model.getValue("strategy"));
			dynamicObject.set("createtime", new Date());
			dynamicObject.set("version", 2);

			// 如果是开发者模式，需要设置本机IP地址
			if (XDBConfig.get().isDevMode()) {
				String ip = NetAddressUtils.getLocalIpAddress();
				dynamicObject.set("host", ip);
			}

			Object[] save = SaveServiceHelper.save(new DynamicObject[] { dynamicObject });

			// The view is refreshed after the save so that it shows the stored status.
			view.invokeOperation("refresh");// 刷新视图

			// 跳转至任务
			if (save.length > 0) {
				Object taskPkValue = ((DynamicObject) save[0]).getPkValue();
				BillShowParameter bsp = new BillShowParameter();
				bsp.setStatus(OperationStatus.EDIT);

				// 表单标识
				bsp.setFormId("bos_cbs_shard_task");

				// 表单显示类型
				bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);

				// 表单主键
				bsp.setPkId(taskPkValue);

				bsp.setCloseCallBack(new CloseCallBack(this, "TASK_FORM_CALL_BACK"));

				view.showForm(bsp);
			}

			String opName = "";
			String opDesc = "";
			String entityNumber = this.getSelectedEntityNumberAndNameMap().getOrDefault("number", "");
			// The log text reports success once the task record is saved, not when the task itself
			// finishes.
			if ("enable".equals(operateKey)) {
				opName = ResManager.loadKDString("启用分片", "ShardingConfigEditPlugin_18", "bos-cbs-plugin");
				opDesc = String.format(
						ResManager.loadKDString("编号%s，启用分片成功。", "ShardingConfigEditPlugin_19", "bos-cbs-plugin"),
						entityNumber);
			}
			if ("reset".equals(operateKey)) {
				opName = ResManager.loadKDString("还原分片", "ShardingConfigEditPlugin_20", "bos-cbs-plugin");
				opDesc = String.format(
						ResManager.loadKDString("编号%s，还原分片成功。", "ShardingConfigEditPlugin_21", "bos-cbs-plugin"),
						entityNumber);
			}
			OperateLogUtil.insertSimpleOperateLog(this.getView(), this.getModel().getDataEntityType().getName(), opName,
					opDesc, RequestContext.get().getOrgId());
		} else if("bar_fast_index".equals(operateKey)) {
			// Logged after the fast index operation whether or not this node obtained the lock and
			// dispatched.
			String entityNumber = this.getSelectedEntityNumberAndNameMap().getOrDefault("number", "");
			String opName = ResManager.loadKDString("快速索引配置", "ShardingConfigEditPlugin_26", "bos-cbs-plugin");
			String opDesc = String.format(ResManager.loadKDString("编号%s，快速索引配置成功。", "ShardingConfigEditPlugin_27", "bos-cbs-plugin"), entityNumber);
			OperateLogUtil.insertSimpleOperateLog(this.getView(), this.getModel().getDataEntityType().getName(), opName, opDesc,
					RequestContext.get().getOrgId());
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		// A new record must be opened with shardEntityInfoMap, read as a fastjson JSONObject;
		// without it, the user is told to add a config first and the form closes.
		JSONObject shardEntityInfoMap = (JSONObject) view.getFormShowParameter().getCustomParam("shardEntityInfoMap");
		if (Objects.nonNull(shardEntityInfoMap)) {
			String entityNumber = shardEntityInfoMap.getString("number");
			// An empty number leaves entitynumber unset instead of writing an empty value.
			if (StringUtils.isNotEmpty(entityNumber)) {
				model.setValue("entitynumber", entityNumber);
			}
		} else {
			view.showMessage(
					ResManager.loadKDString("先新增配置。", "ShardingConfigEditPlugin_13", "bos-cbs-plugin"));
			view.close();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataModel model = this.getModel();
		String property = e.getProperty().getName();
		// The trigger is a change to strategyzh_cn, but the decision reads the strategy code
		// field.
		if ("strategyzh_cn".equals(property)) {
			String strategy = (String) model.getValue("strategy");
			FieldEdit control = (FieldEdit) this.getControl("strategyparams");
			switch (strategy) {
			// The three date strategies make strategyparams optional; any other strategy code
			// makes it mandatory.
			case "DateDayStrategy":
			case "DateMonthStrategy":
			case "DateYearStrategy":
				control.setMustInput(false);
				break;
			default:
				control.setMustInput(true);
				break;
			}
		}
	}

}
