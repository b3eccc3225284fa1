/*
 * Lets a user pick a form entity and a set of its fields, then measures how many distinct value
 * combinations those fields have in the entity's physical table, as a percentage of all rows.
 * propertyChanged rejects entities that already have a record here or are already sharded. click
 * opens a modal field picker, and closedCallBack writes the picked fields back into
 * shardingfields. itemClick runs calcDispersion, adds the result as a timestamped entry row and
 * saves. The calculation needs the entity chosen, the record saved and fields picked, in that
 * order.
 */
package kd.bos.cbs.plugin.sharding.edit;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.cbs.plugin.sharding.common.entity.ShardingConfigEntity;
import kd.bos.cbs.plugin.sharding.service.ShardingConfigService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.enums.ShardConfigStatusEnum;

/**
 * @Description 分片字段组合离散度计算
 */
public class ShardingDispersionCalcEditPlugin extends AbstractFormPlugin implements Const {

	/**
	 * Shared ORM used for the existence checks and for building entry rows; calcDispersion creates
	 * its own instance for metadata.
	 */
	private final ORM orm = ORM.create();

	@Override
	public void registerListener(EventObject event) {
		// Toolbar items are routed to itemClick, and clicks on the shardingfields control are
		// routed to click.
		addItemClickListeners("toolbarap");
		addClickListeners("shardingfields");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs event) {
		String property = event.getProperty().getName();
		if ("entitynumber".equals(property)) {
			IDataModel model = this.getModel();
			DynamicObject baseEntity = (DynamicObject) model.getValue("entitynumber");
			// Clearing the field below fires this handler again with a null value, and this return
			// ends that second pass.
			if (baseEntity == null) {
				return;
			}
			RefEntityType rdType = (RefEntityType) baseEntity.getDataEntityType();
			// The entity's code is the key for both the configuration lookup and the sharding
			// lookup.
			String number = baseEntity.getString(rdType.getNumberProperty());
			try {
				// 判断是否已存在配置
				boolean exists = orm.exists("bos_cbs_shard_dispersion", new QFilter[]{new QFilter("entitynumber", "=", number)});
				if (exists) {
					model.setValue("entitynumber", null);
					getView().showMessage(ResManager.loadKDString("已存在该表单配置。", "ShardingDispersionCalcEditPlugin_0", "bos-cbs-plugin"));
					return;
				}
				ShardingConfigEntity shardingConfigEntity = ShardingConfigService.get().queryShardingConfigByEntityName(number);
				// An entity counts as sharded when its configuration status is non-empty and not
				// DISABLE; an empty status lets the choice stand.
				boolean sharding = StringUtils.isNotEmpty(shardingConfigEntity.getConfigStatus())
						&& !ShardConfigStatusEnum.DISABLE.getKey().equals(shardingConfigEntity.getConfigStatus());
				// 判断表单是否分片
				if (!sharding) {
					return;
				}
				model.setValue("entitynumber", null);
				getView().showMessage(ResManager.loadKDString("该表单配置已分片，不允许计算离散度。", "ShardingDispersionCalcEditPlugin_1", "bos-cbs-plugin"));
			} catch (Exception e) {
				// Any failure during these lookups only shows a message, and the chosen entity is
				// kept.
				getView().showMessage(ResManager.loadKDString("表单元数据与代码版本不匹配。", "ShardingDispersionCalcEditPlugin_2", "bos-cbs-plugin"));
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		IDataModel model = this.getModel();
		String itemKey = evt.getItemKey();
		if ("bar_calc".equals(itemKey)) {
			// 查询表单基本信息
			DynamicObject baseEntity = (DynamicObject) model.getValue("entitynumber");
			// With no entity chosen, no calculation runs, but the view is still refreshed below.
			if (baseEntity != null) {
				RefEntityType rdType = (RefEntityType) baseEntity.getDataEntityType();
				String number = baseEntity.getString(rdType.getNumberProperty());
				// 判断是否已保存
				if (!orm.exists("bos_cbs_shard_dispersion", new QFilter[]{new QFilter("entitynumber", "=", number)})) {
					getView().showTipNotification(ResManager.loadKDString("请先保存。", "ShardingDispersionCalcEditPlugin_3", "bos-cbs-plugin"));
					return;
				}
				// 获取分录实体，添加新行
				DynamicObjectCollection entryEntityCol = model.getEntryEntity("entryentity");
				// The row is built before the fields are checked; the early return below simply
				// drops it.
				DynamicObject entryEntity = orm.newDynamicObject("bos_cbs_shard_dispersion.entryentity");
				String shardingFields = (String) model.getValue("shardingfields");
				if (StringUtils.isEmpty(shardingFields)) {
					getView().showTipNotification(ResManager.loadKDString("请先选择分片字段。", "ShardingDispersionCalcEditPlugin_6", "bos-cbs-plugin"));
					return;
				}
				entryEntity.set("fields", shardingFields);
				entryEntity.set("dispersion", calcDispersion(shardingFields, number));
				entryEntity.set("calctime", new Date());
				entryEntityCol.add(entryEntity);
				// Saving the whole data entity stores the new row, and the refresh then reloads
				// the view from storage.
				SaveServiceHelper.save(new DynamicObject[] { model.getDataEntity() });
			}
			getView().invokeOperation("refresh");
		}
	}

	/**
	 * Splits the comma-separated field names, maps each to its column alias and runs a distinct
	 * count and a total count on the entity's own database route.
	 */
	private BigDecimal calcDispersion(String fields, String entityNumber) {
		String[] split = fields.split(",");
		IDataEntityType dt = ORM.create().getDataEntityType(entityNumber);
		String tableName = dt.getAlias();
		// An entity with no table alias has no physical table to count, so zero is returned after
		// the message.
		if (StringUtils.isEmpty(tableName)) {
			getView().showMessage(ResManager.loadKDString("该表单没有物理表，请检查表单是否建表成功。", "ShardingDispersionCalcEditPlugin_4", "bos-cbs-plugin"));
			return BigDecimal.ZERO;
		}
		// 根据字段名称获取字段的存储别名
		List<String> collect = Arrays.stream(split).map(item -> dt.getProperties().get(item).getAlias())
				.collect(Collectors.toList());

		if (!collect.isEmpty()) {
			int size = collect.size();
			StringBuilder sFields = new StringBuilder(size * 50);
			for(int i=0; i<size; i++) {
				if(i > 0) {
					sFields.append(",");
				}
				sFields.append(collect.get(i));
			}
			// The inner distinct over all columns counts distinct combinations rather than
			// per-column values.
			String sql ="select count(*) from (select distinct "+ sFields.toString() +" from " + tableName + ") as T";
			String countSql = "select count(*) from " + tableName;
			Long distinctCount = DB.query(DBRoute.of(dt.getDBRouteKey()), sql, rs -> {
				rs.next();
				return rs.getLong(1);
			});
			Long totalCount = DB.query(DBRoute.of(dt.getDBRouteKey()), countSql, rs -> {
				rs.next();
				return rs.getLong(1);
			});

			// 离散度 = 去重后行数 / 总行数 * 100
			double d = 0;
			// An empty table yields 0 and avoids dividing by zero.
			if (totalCount != 0) {
				d = (double) distinctCount * 100 / totalCount;
			}
			// 保留两位小数
			BigDecimal dispersion = BigDecimal.valueOf(d);
			// For 37 distinct rows out of 120, d is 30.8333…, which rounds to 30.83. Exactly 100
			// is returned as 100, with no decimals.
			return dispersion.compareTo(BigDecimal.valueOf(100L)) == 0 ? dispersion.setScale(0)
					: dispersion.setScale(2, BigDecimal.ROUND_HALF_UP);
		}
		// Reached only when the alias list is empty.
		return BigDecimal.ZERO;
	}

	@Override
	public void click(EventObject evt) {
		// 取得当前控件的key
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		DynamicObject entityNumber = (DynamicObject) model.getValue("entitynumber");
		if ("shardingfields".equals(key)) {
			if (Objects.isNull(entityNumber)) {
				// 表单编号为空
				view.showMessage(ResManager.loadKDString("请先选择表单。", "ShardingDispersionCalcEditPlugin_5", "bos-cbs-plugin"));
			} else {
				// The current selection and the entity code go to the picker, so it can preselect
				// fields and read the right entity.
				Map<String, String> shardEntityInfoMap = new HashMap<>(1);
				RefEntityType rdType = (RefEntityType) entityNumber.getDataEntityType();
				String number = entityNumber.getString(rdType.getNumberProperty());
				shardEntityInfoMap.put("shardingfields", (String) model.getValue("shardingfields"));
				shardEntityInfoMap.put("number", number);
				FormShowParameter fsp_fields_form = new FormShowParameter();
				fsp_fields_form.setFormId("bos_cbs_shard_fields");
				fsp_fields_form.getOpenStyle().setShowType(ShowType.Modal);
				fsp_fields_form.getCustomParams().put("shardEntityInfoMap", shardEntityInfoMap);
				// The action id ties the picker's result to the branch in closedCallBack.
				fsp_fields_form.setCloseCallBack(new CloseCallBack(this, "FIELDS_FORM_CALL_BACK"));
				this.getView().showForm(fsp_fields_form);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		IDataModel model = this.getModel();
		String actionId = closedCallBackEvent.getActionId();
		Object retData = closedCallBackEvent.getReturnData();
		// A picker closed without a result returns null, which leaves the current fields
		// unchanged.
		if (retData == null) {
			return;
		}
		if ("FIELDS_FORM_CALL_BACK".equals(actionId)) {
			// The returned value is stored as is; calcDispersion later splits it by commas.
			model.setValue("shardingfields", retData);
		}
	}
}
