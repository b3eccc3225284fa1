/*
 * Drives the edit form for one sharded entity's archiving setup: the archive-field combo gets only
 * date-time fields that are also sharding fields, and the target-route combo gets the entity's
 * archive routes minus its own route. Entry rows hold date-range conditions that are edited in a
 * modal condition form and written back through closedCallBack, using the row index that
 * entryRowClick caches. Saving, or starting "enablearchiving", bumps the record's version and
 * writes one route-change record per shard index whose route would change. After a confirmation,
 * "enable" takes the sharding config lock, limits table read/write, and afterDoOperation then
 * creates a shard task and opens it. The page cache carries the clicked row, the sharding field
 * set, and flags that keep programmatic archive-field changes from asking to reset the rows.
 */
package kd.bos.cbs.plugin.sharding.edit;

import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.cbs.plugin.sharding.common.entity.ComboDate;
import kd.bos.cbs.plugin.sharding.common.util.ShardingStrategyFormUtils;
import kd.bos.cbs.plugin.tools.LicenseUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.archive.ArchiveInfo;
import kd.bos.db.archive.MCArchive;
import kd.bos.db.archive.RouteInfo;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.enums.ShardFastIndexStatusEnum;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.enums.ShardTaskWarningStatusEnum;
import kd.bos.xdb.mservice.ShardingMetadataService;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.service.ShardTaskService;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;

/**
 * Also registered as a row-click listener so the clicked entry row is known to the toolbar and
 * callback handlers.
 */
public class ShardingArchiEditPlugin extends AbstractFormPlugin implements Const, RowClickEventListener, IListPlugin{

	private static final Log logger = LogFactory.getLog(ShardingArchiEditPlugin.class);
	
	final String sharding_table_deli = "$";
	/**
	 * Separator for the comma-joined "shardingfields" string passed in the "shardEntityInfoMap"
	 * custom parameter.
	 */
	final String sharding_fields_split = ",";

	@Override
	public void initialize() {
		((EntryGrid) getView().getControl("entryentity")).addPackageDataListener((new ShardArchiPackageDataListener())::packageData);
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		addItemClickListeners(new String[] { "toolbarap" });
        addClickListeners(new String[] { "archicondidesc" });
        addClickListeners(new String[] { "archivefield" });
        addClickListeners(new String[] { "targetdatabase" });
        addClickListeners(new String[] { "targetroute2" });
		// Row clicks feed entryRowClick, which caches the row index that click and closedCallBack
		// later read back.
		EntryGrid entryGrid=this.getView().getControl("entryentity");
		entryGrid.addRowClickListener(this);
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// Checks the "CBS_ARCHIVE" license group before the form opens.
		LicenseUtils.checkPerformGroup(e, "CBS_ARCHIVE");
	}

	@Override
	public void afterBindData(EventObject e) {
		String entityNumber = (String) this.getModel().getValue("entitynumber");
		List<IDataEntityProperty> dps = ShardingStrategyFormUtils.getEntityPropertiesForSharding(entityNumber, false);
		// The caller passes the entity's sharding info as a JSON object; its "shardingfields"
		// value is the comma-joined field list.
		JSONObject jsonObject = (JSONObject) this.getView().getFormShowParameter().getCustomParam("shardEntityInfoMap");
		String shardingFields = jsonObject.getString("shardingfields");
		String[] fields = shardingFields.split(sharding_fields_split);
		Set<String> shardingFieldsSet = new HashSet<>(Arrays.asList(fields));
        List<ComboItem> fieldsComboList = new ArrayList<>();
        // 过滤字段
        for (IDataEntityProperty dp : dps) {
        	// 选中分片字段 & 日期类型字段
			if (shardingFieldsSet.contains(dp.getName()) && dp instanceof DateTimeProp) {
				LocaleString displayName = dp.getDisplayName();
	            // The label shows the field name with its display name, and the value is the bare
	            // name. For example, a field "bizdate" shown as "Date" gives the label "bizdate
	            // (Date)" with the value "bizdate".
	            ComboItem item = new ComboItem(new LocaleString((dp.getName() + " (" + displayName.toString() + ")")), dp.getName()) ;
	            fieldsComboList.add(item);
			}
        }
        ComboEdit archiFieldComboEdit = (ComboEdit)this.getControl("archivefield");
        archiFieldComboEdit.setComboItems(fieldsComboList);
		IPageCache pageCache = this.getPageCache();
		// 存储当前业务对象应该分片的字段
		pageCache.put("shardingFieldsSet", String.join(",", shardingFieldsSet));
		pageCache.put("shardingfields", shardingFields);
		// Status "0" is the only case where binding itself turns the enable button on; the later
		// checks can still turn it off.
		if("0".equals(this.getModel().getValue("status"))) {
			this.getView().setEnable(true, "enablearchiving");
		}
		// With no archive field chosen, enabling stays off. A single candidate is filled in
		// automatically, and the "init" flag stops propertyChanged from asking to reset the rows
		// for that change.
		if(StringUtils.isEmpty((String)this.getModel().getValue("archivefield"))) {
			this.getView().setEnable(false, "enablearchiving");
			if(fieldsComboList.size()==1) {
				pageCache.put("init", "true");
				this.getModel().setValue("archivefield", fieldsComboList.get(0).getValue());
			}
		}
		// 细节处理，如果有选择的归档属性不在已经设置的分片字段内，把归档启用不可点击
		String archiveField = (String) this.getModel().getValue("archivefield");
		if(!shardingFieldsSet.contains(archiveField)) {
			this.getView().setEnable(false, "enablearchiving");
		}
		super.afterBindData(e);
	}


	@Override
	public void beforeBindData(EventObject e) {
		// 归档路由下拉项，不含实体自身路由
		Set<ArchiveInfo> allArchiveInfoSet = getAllArchiveInfoSet();
		// With no archive routes left, the route combo keeps whatever items it already had.
		if(allArchiveInfoSet.isEmpty()) return;
		List<ComboItem> comboItems = new ArrayList<>();
		ComboEdit archiveRoute = (ComboEdit)this.getControl("targetroute2");
		for(ArchiveInfo ai : allArchiveInfoSet) {
			// Each item shows the route's name and stores its key, which is what rows keep in
			// "targetroute2" and what route-change records compare.
			ComboItem item = new ComboItem(new LocaleString(ai.getName()), ai.getKey());
			comboItems.add(item);
		}
		archiveRoute.setComboItems(comboItems);
	}
	
	/**
	 * A new record is only allowed when the form was opened with "shardEntityInfoMap" containing a
	 * "config" entry. Otherwise the form shows a message and closes.
	 */
	public void afterCreateNewData(EventObject e) {
		IFormView view = this.getView();
		JSONObject map = (JSONObject) view.getFormShowParameter().getCustomParam("shardEntityInfoMap");
		if (map == null) {	// 根据参数过滤数据，非分片表单据无该参数
			view.showMessage(ResManager.loadKDString("只有分表单据才可新增，请从分片配置进入。", "ShardingFastIndexEditPlugin_0", "bos-cbs-plugin", new Object[0]));
			view.close();
			return;
		}
		Object configPK = map.get("config");
		if (Objects.isNull(configPK)) {// 根据参数过滤数据，非分片表单据无该参数
			view.showMessage(ResManager.loadKDString("只有分表单据才可新增，请从分片配置进入。", "ShardingFastIndexEditPlugin_0", "bos-cbs-plugin", new Object[0]));
			view.close();
		}
	}

	@Override
	public void click(EventObject evt) {
		Control evtSource = (Control) evt.getSource();
		String key = evtSource.getKey();
		IFormView view = this.getView();
		// Of the controls given click listeners, only the condition description opens anything
		// here.
		if ("archicondidesc".equals(key)) {
			// Without a prior row click there is no cached index, so nothing opens.
			String rowIndexStr = this.getPageCache().get("rowIndex");
			if (StringUtils.isEmpty(rowIndexStr)) {
				return;
			}
			int rowIndex = Integer.parseInt(rowIndexStr);
			String archiFiled = (String)this.getModel().getValue("archivefield");
			String archicondijson = (String)this.getModel().getValue("archicondijson",rowIndex);
			if(StringUtils.isEmpty(archiFiled)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择归档属性。", "ShardingConfigEditPlugin_31", "bos-cbs-plugin", new Object[0]));
				return;
			}
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
			// The condition form gets the archive field, the row's current JSON, the whole entry
			// collection and the row's rangejudgecode. Its result returns to closedCallBack under
			// "CONDITION_FORM_CALL_BACK".
			Long entryid = (Long)entryEntity.get(rowIndex).get("rangejudgecode"); 
			FormShowParameter fsp = new FormShowParameter();
	        fsp.setFormId("bos_cbs_shard_archicondi");
	        fsp.getOpenStyle().setShowType(ShowType.Modal);
	        fsp.getCustomParams().put("archivefield", archiFiled);
	        fsp.getCustomParams().put("condiDate", archicondijson);
	        fsp.getCustomParams().put("entryentity", entryEntity);
	        fsp.getCustomParams().put("rangejudgecode", entryid);
	        fsp.setCloseCallBack(new CloseCallBack(this, "CONDITION_FORM_CALL_BACK"));
	        view.showForm(fsp);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		FormOperate op = (FormOperate) e.getSource();
		String operateKey = op.getOperateKey();
		IDataModel model = this.getModel();
        Long idObj = (Long)model.getValue("id");
        // Every operation handled here needs a record already stored under a non-zero id.
        // Otherwise the user is told to reopen the page and the operation is cancelled.
        if(idObj!=null && idObj!=0 && QueryServiceHelper.exists("bos_cbs_shard_archi", idObj)) {	//数据存在
        	IFormView view = this.getView();
        	if ("save".equals(operateKey)) {
        		if (!this.checkParams()) {
        			e.setCancel(true);
        			return;
        		}
        		// 更新单据版本号，用于路由变更记录查询
    			Long version = (Long) this.getModel().getValue("version");
    			// The bumped version is saved with the record, and afterDoOperation then stamps
    			// the route-change records it writes with this same version.
    			version = version + 1L;
    			this.getModel().setValue("version", version);
        	} else if("newentry".equals(operateKey)) {
        		String archiFiled = (String)model.getValue("archivefield");
        		if(StringUtils.isEmpty(archiFiled)) {
        			this.getView().showTipNotification(ResManager.loadKDString("请先选择归档属性。", "ShardingConfigEditPlugin_31",  "bos-cbs-plugin", new Object[0]));
        			e.setCancel(true);
        		}
        	} else if ("enablearchiving".equals(operateKey)) {
        		// Enabling needs XDB. The change task is submitted before the parameters are
        		// checked, so it is submitted even when validation then cancels.
        		if (DB.isXDBEnable()) {
        			String entityNumber = (String)model.getValue("entitynumber");
        			ShardTaskService.get().submitChangeTask(entityNumber);
        			if (!this.checkParams()) {
        				e.setCancel(true);
        				return;
        			}

        			// 更新单据版本号，用于查询本版本的路由变更记录
        			Long version = (Long)model.getValue("version");
        			// The version is bumped and persisted at once so that the records written next
        			// and the query on "bos_cbs_shard_archirt" below both use the new number.
        			model.setValue("version", version += 1L);
        			SaveServiceHelper.update(model.getDataEntity());

        			try {
        				// Failures here are only logged; the version query that follows decides
        				// whether anything changed.
        				this.saveRouteChangeDetail();
        			} catch (Exception ex) {
        				logger.error("saveRouteChangeDetail occur an error: " + ex.getMessage());
        			}

        			view.invokeOperation("refresh");
        			QFilter archirtFilter = new QFilter("entitynumber.number", "=", entityNumber);
        			archirtFilter.and(new QFilter("version", "=", version));
        			// No record for this entity and version means no shard index changes route, so
        			// the operation is cancelled with a tip.
        			DynamicObjectCollection collection = QueryServiceHelper.query("bos_cbs_shard_archirt", "id", archirtFilter.toArray());
        			if (collection == null || collection.isEmpty()) {
        				this.getView().showTipNotification(ResManager.loadKDString("没有分片表发生路由变更，无需执行分库迁移任务。", "ShardingConfigEditPlugin_53", "bos-cbs-plugin", new Object[0]));
        				e.setCancel(true);
        				return;
        			}

        			String confirmTip = ResManager.loadKDString("启用过程中表单读写操作会被锁定，业务将无法进行操作，是否确认？", "ShardingConfigEditPlugin_0", "bos-cbs-plugin", new Object[0]);
        			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("enablearchiving");
        			// A Yes answer reaches confirmCallBack, which invokes the "enable" operation.
        			view.showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
        		} else {
        			this.getView().showMessage(ResManager.loadKDString("请先开启水平分表配置。", "ShardingConfigEditPlugin_2",  "bos-cbs-plugin", new Object[0]));
        		}
        	} else if ("enable".equals(operateKey)) {
        		String entityNumber = (String)model.getValue("entitynumber");
        		// checkBeforeArchive either cancels without holding the lock or leaves the
        		// sharding config lock held. Every return after this point releases it.
        		checkBeforeArchive(e);
        		if (e.isCancel()) {
        			return;
        		}
        		// 修改archi表
        		Object shardConfigId = ((DynamicObject)model.getValue("configid")).getPkValue();
        		Object id = model.getValue("id");
        		String selectFields = "status,operationlog";
        		DynamicObject archiConfig = BusinessDataServiceHelper.loadSingle("bos_cbs_shard_archi", selectFields, new QFilter("id", "=", id).and("entitynumber", "=", entityNumber).toArray());
        		if (archiConfig != null) {
        			// check 分表归档状态
        			String archiStatus = (String)archiConfig.get("status");
        			// An archive already being enabled blocks a second start; the lock is released
        			// before returning.
        			if (Objects.nonNull(archiStatus) && ShardFastIndexStatusEnum.ENABLING.getKey().equals(archiStatus)) {
        				view.showMessage(ResManager.loadKDString("分表归档启用中，请等待迁移完成。", "ShardingConfigEditPlugin_46", "bos-cbs-plugin", new Object[0]));
        				e.setCancel(true);
        				ShardingStrategyFormUtils.releaseShardingConfigLock();
        				return ;
        			}
        			
        			// check 快速索引配置状态
        			DynamicObject fastIndexConfig = BusinessDataServiceHelper.loadSingle("bos_cbs_shard_fast_index", "fastindex,lastfastindex,operationlog,status", new QFilter("config", "=", shardConfigId).and("entitynumber", "=", entityNumber).toArray());
        			// A fast-index configuration that is still enabling for the same config and
        			// entity also blocks this start.
        			if (fastIndexConfig != null) {
        				String fastIndexStatus = (String)fastIndexConfig.get("status");
        				if (Objects.nonNull(fastIndexStatus) && ShardFastIndexStatusEnum.ENABLING.getKey().equals(fastIndexStatus)) { // 快速索引启用中
        					view.showMessage(ResManager.loadKDString("快速索引配置启用中，请等待迁移完成。", "ShardingFastIndexEditPlugin_2", "bos-cbs-plugin", new Object[0]));
        					e.setCancel(true);
        					ShardingStrategyFormUtils.releaseShardingConfigLock();
        					return ;
        				}
        			}
        			
        			String ip = NetAddressUtils.getLocalIpAddress();
        			RequestContext rc = RequestContext.get();
        			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        			// The log entry records time, archive field, instance, host IP, entity,
        			// account and tenant. It is then joined to the stored log by
        			// getSpliceOperationLog.
        			String operationLog = String.format(ResManager.loadKDString("%1$s -> shard archi enable, archi field：【%2$s】, instance=%3$s@%4$s，entity=%5$s，account=%6$s，tenant=%7$s.", "ShardingAddArchiConfigEditPlugin_7", "bos-cbs-plugin", new Object[0]), sdf.format(new Date()), model.getValue("archivefield"), Instance.getInstanceId(), ip, entityNumber, rc.getAccountId(), rc.getTenantId());
        			String opLogLoad = archiConfig.getString("operationlog");
        			operationLog = ShardingStrategyFormUtils.getSpliceOperationLog(opLogLoad, operationLog);
        			model.setValue("operationlog", operationLog);
        			// Read/write is limited on the entity's table alias. The returned mark is kept
        			// on the record so that afterDoOperation can copy it onto the shard config.
        			String rwMark = ShardingManager.get().notifyLimitTableRW(ORMConfiguration.innerGetDataEntityType(entityNumber, null).getAlias(), false);
        			// 修改单据可读写标识
        			model.setValue("rwmark", rwMark);
        			// Passing true to getDataEntity is needed so the rwmark and operationlog
        			// values just set reach the update.
        			SaveServiceHelper.update(model.getDataEntity(true));
        		}
	        	ShardingStrategyFormUtils.releaseShardingConfigLock();
        	}
        } else {
        	this.getView().showMessage(ResManager.loadKDString("数据可能已不存在，请重新打开页面。", "ShardingArchiEditPlugin_1", "bos-cbs-plugin", new Object[0]));
        	e.setCancel(true);
        }
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		FormOperate op = (FormOperate) e.getSource();
		String operateKey = op.getOperateKey();
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		if ("save".equals(operateKey)) {
			try {
				// save data to database.
				saveRouteChangeDetail();
				this.getView().setEnable(true,"enablearchiving");
			} catch (SQLException | ParseException ex) {
				// Only SQL and parse errors are caught; they are logged and the form is still
				// refreshed.
				logger.error("error occured when saveRouteChangeDetail: " + ex.getMessage());
			}
			
			this.getView().invokeOperation("refresh");
		} else if ("enable".equals(operateKey)) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_cbs_shard_task");
			// The task's "config" points at this archive record's primary key, not at the shard
			// config in "configid".
			dynamicObject.set("config", model.getDataEntity().getPkValue());
			dynamicObject.set("tasktype", ShardTaskTypeEnum.SHARDARCHIVE.getKey());// 分表归档
			dynamicObject.set("tasknode", ShardTaskNodeEnum.CLUSTERTBLOCK.getKey());// 业务锁表
			dynamicObject.set("taskstatus", ShardTaskStatusEnum.UNEXECUTED.getKey());
			dynamicObject.set("warningstatus", ShardTaskWarningStatusEnum.NORMAL.getKey());
			dynamicObject.set("entitynumber", model.getValue("entitynumber"));
			dynamicObject.set("createtime", new Date());
			dynamicObject.set("version", 2);
			dynamicObject.set("archivefield", this.getModel().getValue("archivefield"));

			// In dev mode the task records the local IP as its host.
			if (XDBConfig.get().isDevMode()) {
				String ip = NetAddressUtils.getLocalIpAddress();
				dynamicObject.set("host", ip);
			}
			Object[] save = SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
			String rwMark = (String)model.getValue("rwmark");
			DynamicObject configid = (DynamicObject)model.getValue("configid");
			long configId = ((Long)configid.getPkValue()).longValue();
			// The read/write mark taken during "enable" is stored on the shard config.
			// setConfigstatus is then called with ENABLE and ARCHIVEMOVE.
			ShardConfigRepository.get().setConfigRWmark(configId, rwMark, ShardConfigStatusEnum.ENABLE);
			ShardConfigRepository.get().setConfigstatus(configId, ShardConfigStatusEnum.ENABLE, ShardConfigStatusEnum.ARCHIVEMOVE);
			view.invokeOperation("refresh");
			
			// The saved task opens in a new main tab in edit mode, and closing it refreshes this
			// form through "TASK_FORM_CALL_BACK".
			if (save.length > 0) {
				Object taskPkValue = ((DynamicObject) save[0]).getPkValue();
	            BillShowParameter bsp = new BillShowParameter();
	            bsp.setStatus(OperationStatus.EDIT);
	            bsp.setFormId("bos_cbs_shard_task");
	            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
	            bsp.setPkId(taskPkValue);
		        bsp.setCloseCallBack(new CloseCallBack(this, "TASK_FORM_CALL_BACK"));
	            bsp.setCaption(ResManager.loadKDString("分库任务","ShardingConfigEditPlugin_51", "bos-cbs-plugin", new Object[0]));
	            view.showForm(bsp);
			}
        }
	}

	/**
	 * Row clicks only cache the index. Any code that edits a row must run after a click has set
	 * it.
	 */
	public void entryRowClick(RowClickEvent evt) {
        int row=evt.getRow();
        // 缓存点击行数
        this.getPageCache().put("rowIndex", String.valueOf(row));
	}

	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String property = e.getProperty().getName();
		// Clearing the description also clears the stored condition JSON, so the packager and
		// route building do not read a stale range.
		if("archicondidesc".equals(property)) {
			String value = (String)this.getModel().getValue("archicondidesc");
			if(StringUtils.isEmpty(value)) {
				this.getModel().setValue("archicondijson", "");
			}
		} else if("archivefield".equals(property)) {
			// Each row keeps its own copy of the archive field in "archivefield2", and changing
			// the header value overwrites every row.
			DynamicObjectCollection archiCondiCollection = this.getModel().getEntryEntity("entryentity");
			for(int i = 0;i<archiCondiCollection.size();i++) {
				this.getModel().setValue("archivefield2", this.getModel().getValue("archivefield"),i);
			}
			// Programmatic changes from the initial auto-select ("init") or from restoring after a
			// No answer ("restoreArchive") skip the reset prompt. User changes back up the old
			// value first.
			if(!"true".equals(this.getPageCache().get("init")) && !"true".equals(this.getPageCache().get("restoreArchive"))) {
				String oldValue = (String)e.getChangeSet()[0].getOldValue();
				// 备份归档属性旧值，用于取消更改时还原归档属性
				this.getPageCache().put("archiveFieldBak", oldValue);
				DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
				// The reset question is only asked when rows exist; with no rows the new field is
				// simply kept.
				if (entryentity != null && entryentity.size() > 0) {
					String confirmTip = ResManager.loadKDString("更改归档属性，将重置归档配置，是否确认？", "ShardingArchiveEditPlugin_0", "bos-cbs-plugin", new Object[0]);
					ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("archiveFieldChange");
					this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
				}
			}
			// The restore flag is cleared on every archive-field change, so it covers only the one
			// restoring setValue.
			this.getPageCache().put("restoreArchive", "false");
		}
		// Any edit except to status disables enabling until a save turns it back on. Enabling
		// therefore always follows a fresh save of the current values.
		if(!"status".equals(property)) {
			this.getView().setEnable(false, "enablearchiving");
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		IDataModel model = this.getModel();
		String actionId = closedCallBackEvent.getActionId();
		Object retData = closedCallBackEvent.getReturnData();
		// A child form closed without return data changes nothing.
		if(retData == null) return;
		switch (actionId) {
		case "CONDITION_FORM_CALL_BACK":
			ComboDate condiDate = null;
			Map<String,Object> retDataMap = null;
			try {
				retDataMap = (Map<String,Object>) retData;
			} catch (Exception ex) {
				logger.error("retData cast to map error");
			}
			if(retDataMap == null) return;
			try {
				// The returned "condiDate" JSON is round-tripped into a ComboDate. A parse error
				// is logged and leaves condiDate null, so the row is left untouched.
				if(retDataMap.containsKey("condiDate")) {
					JSONObject jsonObject = (JSONObject) retDataMap.get("condiDate");
					condiDate = JSONObject.parseObject(jsonObject.toJSONString(), ComboDate.class);
				}
			} catch (Exception e) {
				logger.error("error occured when parse condidate: "+e.getMessage());
			}
			if(condiDate != null) {
				String indexStr = this.getPageCache().get("rowIndex");
				if(StringUtils.isEmpty(indexStr)) {
					return;
				}
				int index = Integer.parseInt(indexStr);
				// The row written is the one last clicked, read from the page cache.
				buildArchiCondiItem(index,condiDate,model,retDataMap);
			}
			break;
		case "FIELDS_FORM_CALL_BACK":
			String rowIndexStr = this.getPageCache().get("rowIndex");
			if(StringUtils.isEmpty(rowIndexStr)) {
				return;
			}
			break;
		case "TASK_FORM_CALL_BACK":
			this.getView().invokeOperation("refresh");
			break;
		default:
			break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			// Yes to the enable prompt starts the "enable" operation, whose handlers take the lock
			// and create the task.
			if(messageBoxClosedEvent.getCallBackId().equals("enablearchiving")) {
				this.getView().invokeOperation("enable");
			} else if(messageBoxClosedEvent.getCallBackId().equals("archiveFieldChange")) {
				// Yes to the field-change prompt drops all condition rows, since their ranges were
				// built for the old field.
				this.getModel().deleteEntryData("entryentity");
			}
		} else { // 归档属性
			if(messageBoxClosedEvent.getCallBackId().equals("archiveFieldChange")) {
				// No restores the backed-up field. The flag keeps propertyChanged from asking
				// again for that restore.
				this.getPageCache().put("restoreArchive", "true");
				this.getModel().setValue("archivefield", this.getPageCache().get("archiveFieldBak"));
			}
		}
	}
	private boolean checkParams() {
		// #1. 检查归档界面
		// 分片字段
		String shardingFieldSetStr = this.getPageCache().get("shardingFieldsSet");
		// The set comes from the page cache filled in afterBindData, so this check depends on the
		// form having been bound.
		Set<String> shardingFieldsSet = new HashSet<>(Arrays.asList(shardingFieldSetStr.split(",")));
		// 归档属性一定是分名字段内
		String archiveField = (String)this.getModel().getValue("archivefield");
		// 存在数据刷新或删除分片字段导致归档属性不在分片字段内但是归档属性有值的情况
		if (!shardingFieldsSet.contains(archiveField)) {
			// An archive field that is no longer a sharding field is cleared, which makes the
			// completeness check below fail.
			this.getModel().setValue("archivefield", "");
		}
		DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
		if(entryentity.isEmpty()) {
			this.getView().showMessage(ResManager.loadKDString("请配置归档条件。", "ShardingConfigEditPlugin_41", "bos-cbs-plugin", new Object[0]));
			return false;
		}
		boolean isIntact = true;
		// Each row needs both a condition description and a target route. The loop stops at the
		// first incomplete row.
		for(DynamicObject dynamicObject :entryentity) {
			String archiconditiondesc = (String)dynamicObject.get("archicondidesc");
			String database = (String)dynamicObject.get("targetroute2");
			if(StringUtils.isEmpty(archiconditiondesc)||StringUtils.isEmpty(database)) {
				isIntact = false;
				break;
			}
		}
		if(StringUtils.isEmpty((String)this.getModel().getValue("archivefield"))) {
			isIntact = false;
		}
		if(!isIntact) {
			this.getView().showMessage(ResManager.loadKDString("请完整填写归档配置和归档属性。", "ShardingConfigEditPlugin_36", "bos-cbs-plugin", new Object[0]));
			return false;
		}
		return true;
	}
	
	private Set<ArchiveInfo> getAllArchiveInfoSet() {
		String entityNumber = (String)this.getModel().getValue("entitynumber");
		IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityNumber,null);
		String dbRouteKey = dt.getDBRouteKey();
		// Archive routes are looked up by the entity's database route key.
		RouteInfo routeInfo = MCArchive.get(dbRouteKey);
		List<ArchiveInfo> archiveInfo = routeInfo.getArchiveInfo();
		// Ordering by key sorts the combo items by key, and a route key listed twice appears once.
		Set<ArchiveInfo> archiveInfoSet = new TreeSet<ArchiveInfo>(Comparator.comparing(ArchiveInfo::getKey));;
		for(ArchiveInfo info : archiveInfo) {
			// The entity's own route is left out, so a row can only target a different route.
			if(dbRouteKey.equals(info.getKey())) {
				continue;
			}
			archiveInfoSet.add(info);
		}
		return archiveInfoSet;
	}
	
	private void saveRouteChangeDetail() throws SQLException, ParseException {
		Long id = (Long)this.getModel().getValue("id");
		// Without an id there is no record to link route-change rows to, so nothing is written.
		if(id==null) {
			return;
		}
		
		DynamicObjectCollection archiCondiCollection = this.getModel().getEntryEntity("entryentity");
		DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType("bos_cbs_shard_archirt");
		List<DynamicObject> routealterRecords = buildRouteChangeDetail(archiCondiCollection);
		if(routealterRecords.size()>0) {
			SaveServiceHelper.save(dynamicObjectType, routealterRecords.toArray());
		}
	}
	
	/**
	 *  为每一个索引构建分库分表归档路由变更对象
	 */
	private List<DynamicObject> buildRouteChangeDetail(DynamicObjectCollection archiCondiCollection) throws SQLException {
		String archiveField = (String)this.getModel().getValue("archivefield");
		String entityNumber = (String)this.getModel().getValue("entitynumber");
		List<DynamicObject> archiRouteList = new ArrayList<>();
		Map<Long,Long> indexArchiCondiMap = new HashMap<>();
		Map<Long,String> indexTableMap = new HashMap<>();
		Map<Long,DynamicObject > archiCondiCollectionMap = new HashMap<>();
		// 关联归档条件-索引,索引-出路由
		for(DynamicObject archiCondi : archiCondiCollection) {
			// do the archicondi cache
			archiCondiCollectionMap.put((Long)archiCondi.get("id"),archiCondi);
			// get cache cond 
			String archiCondiJson = (String)archiCondi.get("archicondijson");
			// Each row's JSON carries a combo type and dates. Combo type "1" adds a lower bound,
			// while every type gets the exclusive upper bound.
			ComboDate comboDate = JSONObject.parseObject(archiCondiJson,ComboDate.class);
			// make params
			Map<String,Object> params = new HashMap<>(2);
			if(comboDate.getComboType().equals("1")) {
				// Keys are the field name plus "$" and an operator. For example, "bizdate" with
				// type "1" gives {"bizdate$>=": start, "bizdate$<": end}, and other types give
				// only "bizdate$<".
				params.put(archiveField+"$>=", comboDate.getStartDate());
			}
			params.put(archiveField+"$<", comboDate.getEndDate());
			// find table name by ShardingMetadataService & params
			List<String> shardingTableNames = ShardingMetadataService.getInstance().getShardingTableName(entityNumber, params);
			// get index of tablename
			for (String shardingTableName : shardingTableNames) {
				// The index is the text after the first "$". For example, "t_order$3" yields "3".
				String index = shardingTableName.substring(shardingTableName.indexOf("$") + 1);
				// Index 0 is dropped for year, month and day date strategies, and it is kept for
				// any other strategy.
				if("0".equals(index)) {
					JSONObject jsonObject = (JSONObject) this.getView().getFormShowParameter().getCustomParam("shardEntityInfoMap");
					String strategy = jsonObject.getString("strategy");
					if ("DateYearStrategy".equals(strategy) || "DateMonthStrategy".equals(strategy) || "DateDayStrategy".equals(strategy)) {
						continue;
					}
				}
				// 处理原表的情况
				if(!index.equals("_")) {
					// If two rows cover the same index, the later row's id overwrites the earlier
					// one, so that index gets one record.
					long indexLong = Long.parseLong(index);
					indexTableMap.put(indexLong, shardingTableName);	//table-index cache
					indexArchiCondiMap.put( indexLong,(Long)archiCondi.get("id"));	//cond-index cache
				}
			}
		}
		
		ShardConfigEntity shardConfigEntity = ShardConfigRepository.get().loadConfig(entityNumber);
		List<ShardingConfig> shardingConfigs = shardConfigEntity.toShardingConfigs();
		// Only the first sharding config is used to derive the original table name.
		ShardingConfig sc = shardingConfigs.get(0);
		String originalName = TableName.of(sc.getTable()).getOriginalName();
		// 查出路由
		Map<Long, String> indexOriginalRouteMap = queryOriginRouteMap(entityNumber, originalName);
		DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType("bos_cbs_shard_archirt");
		// build detail 一个索引一条记录
		for(Long index : indexArchiCondiMap.keySet()) {
			DynamicObject archiRouteDetail = new DynamicObject(dynamicObjectType);
			Long archiCondiId = indexArchiCondiMap.get(index);
			DynamicObject archiCondi = archiCondiCollectionMap.get(archiCondiId);
			String targetRoute = (String)archiCondi.get("targetroute2");
			// 获取当前索引对应的路由
			String originalRoute = indexOriginalRouteMap.getOrDefault(index, "");
			
			// An index already on its target route produces no record, which lets the version
			// query treat "no records" as "nothing to migrate".
			if (originalRoute.equals(targetRoute)) {
				// 无改动变数据记录
				continue;
			}
			if (StringUtils.isEmpty(originalRoute)) {
				// An empty original route means the index still sits on the entity's default
				// database route.
				originalRoute = EntityMetadataCache.getDataEntityType(entityNumber).getDBRouteKey();
			}

			long id = ID.genLongId();
			archiRouteDetail.set("id", id);
			// 创建时间
			archiRouteDetail.set("createtime", new Date());
			// 最后修改时间
			archiRouteDetail.set("modifytime", new Date());
			// entity number
			archiRouteDetail.set("entitynumber", entityNumber);//扁平字段
			// archirt- shard table
			archiRouteDetail.set("shardtable", indexTableMap.get(index));//扁平字段,目标表名
			// archirt- archicondi
			archiRouteDetail.set("archicondiid", archiCondiId);//扁平字段
			// archirt- archiconfig
			archiRouteDetail.set("archiconfigid", this.getModel().getValue("id"));//扁平字段
			// archirt- version 
			archiRouteDetail.set("version", this.getModel().getValue("version"));//扁平字段
			// archirt- index
			archiRouteDetail.set("index", index);//扁平字段
			// archirt- originalroute
			archiRouteDetail.set("originalroute", originalRoute);//扁平字段
			// archirt- targetroute
			archiRouteDetail.set("targetroute", targetRoute);//扁平字段
			// archirt- archifield
			archiRouteDetail.set("archivefield", this.getModel().getValue("archivefield"));//扁平字段
			// archirt- tableName
			archiRouteDetail.set("originaltable", originalName);//扁平字段
			archiRouteList.add(archiRouteDetail);
		}
		return archiRouteList;
	}
	
	private Map<Long, String> queryOriginRouteMap(String entityNumber, String originalTable) throws SQLException {
		Map<Long, String> indexOriginalRouteMap = new HashMap<>();
		// Routes come from the entity's index-route options. With no archive routes at all, the
		// empty map makes every index fall back to the entity's route.
		MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider().getConfigByEntity(entityNumber);
		Set<String> allArchiveRoutes = mainConfig.getOptions().getIndexRoute().getAllArchiveRoutes();
		if (allArchiveRoutes.isEmpty()) { // 无归档路由
			return indexOriginalRouteMap;
		}
		TableManager tm = XDBConfig.getTableManager();
		// Each sharding table of the original table is checked, and only tables with a non-empty
		// route enter the map, keyed by sharding index.
		String[] shardingTable = tm.getShardingTable(originalTable);
		for(String shardTable : shardingTable) {
			String shardRoute = mainConfig.getOptions().getIndexRoute().getRoute(shardTable);
			if (StringUtils.isNotEmpty(shardRoute)) {
				indexOriginalRouteMap.put(TableName.of(shardTable).getShardingIndex(), shardRoute);
			}
		}
		return indexOriginalRouteMap;
	}

	private void buildArchiCondiItem(int entryIndex,ComboDate comboDate,IDataModel model,Map<String,Object> retDataMap) {
		// 表单缓存
		model.setValue("archicondijson", ((JSONObject)retDataMap.get("condiDate")).toJSONString(), entryIndex);
		// 规则唯一码
		model.setValue("rangejudgecode", ID.genLongId(), entryIndex);
		// 表单显示
		String condiDateDesc = (String)retDataMap.get("archicondidesc");
		model.setValue("archicondidesc", condiDateDesc, entryIndex);
		// 表单结构化
		model.setValue("conditioncode", Integer.parseInt(comboDate.getComboType()), entryIndex);
		model.setValue("archivefield2", model.getValue("archivefield"), entryIndex);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		// A missing start date is stored as a single space, while the end date is always
		// formatted.
		String startDateStr = comboDate.getStartDate()==null?" ":dateFormat.format(comboDate.getStartDate()); 
		String endDateStr = dateFormat.format(comboDate.getEndDate()); 
		model.setValue("leftvalue", startDateStr, entryIndex);
		model.setValue("rightvalue", endDateStr, entryIndex);
	}
	
	private void checkBeforeArchive(BeforeDoOperationEventArgs be) {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		String entityNumber = (String)model.getValue("entitynumber");
        // 检查是否有后台是否在发起迁移任务，如果有则提示稍后操作 ｜ ConfigStatus
		ShardConfigEntity shardConfigEntity = ShardConfigRepository.get().loadConfig(entityNumber);
		if(shardConfigEntity != null) {
			ShardConfigStatusEnum configStatus = shardConfigEntity.getConfigstatus();
			//检查是否在进行快索迁移
			if(ShardConfigStatusEnum.MOVEINDEX == configStatus) {
				view.showMessage(ResManager.loadKDString("索引迁移中，请检查分片配置或索引迁移记录。", "ShardingFastIndexEditPlugin_4", "bos-cbs-plugin", new Object[0]));
				be.setCancel(true);
				return;
			}
		}
		
		// #lock 分片配置锁
		Boolean lockValid = ShardingStrategyFormUtils.shardingLock("config", entityNumber);
		if (lockValid == null || !lockValid) {
			view.showMessage(ResManager.loadKDString("配置已被操作，请先检查配置的正确性。", "ShardingConfigEditPlugin_7", "bos-cbs-plugin", new Object[0]));
			be.setCancel(true);
			return ;
		}
	}
	
	/**
	 * Formats the condition cell for display by parsing the row's "archicondijson" into a
	 * ComboDate and showing its toDesc text.
	 */
	static class ShardArchiPackageDataListener extends AbstractListPlugin {
    	public void packageData(PackageDataEvent e) {
    		if (e.getSource() instanceof TextEdit) {
                String fieldKey = ((TextEdit)e.getSource()).getFieldKey();
                if ("archicondidesc".equals(fieldKey)) {
                	// Rows with an empty description keep their default display and are not
                	// parsed.
                	if (!kd.bos.orm.util.StringUtils.isEmpty(e.getRowData().get("archicondidesc"))) {
                		String archicondijson = (String)e.getRowData().get("archicondijson");
                    	ComboDate otherDate = JSONObject.parseObject(archicondijson, ComboDate.class);
                        e.setFormatValue(otherDate.toDesc());
                    }
                }
            }
    	}
    	
    }
}
