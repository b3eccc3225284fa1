/*
 * Backs the modal dialog that edits one clean condition for the entity passed in by the parent
 * form. afterCreateNewData stores the filtertype parameter in the page cache, and that value
 * decides the rest. custom shows a plugin class field, while any other type shows a filter grid
 * whose field keys come from the entity. The previously stored condition JSON is read back by
 * filter type to prefill either view. Confirming returns a one-entry JSON object keyed by filter
 * type to the parent and closes the dialog.
 */
package kd.bos.cbs.plugin.archive.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.archive.framework.plugin.ArchivePlugin;
import kd.bos.archive.service.ArchiveService;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveFormUtils;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 归档清除条件编辑界面
 *
 */
public class ArchiveConditionEditPlugin extends AbstractFormPlugin implements ArchiveConstant{
	

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[] { "btn_ok"});
    }

    /**
     * Sets the visible panel and the filter grid's fields from the parameters the parent passed;
     * conditionParams holds the entity number and name.
     */
    @Override
	public void beforeBindData(EventObject e) {
		IFormView view = this.getView();
		JSONObject conditionParams = (JSONObject) view.getFormShowParameter().getCustomParam("conditionParams");
		// 根据清理筛选类型 给 清理条件-列表类型 设置相应条件 start
		String filterType = (String) view.getFormShowParameter().getCustomParam("filtertype");
		if ("custom".equals(filterType)) {
			view.setVisible(false, new String[] { "flexfilter" });
			view.setVisible(true, new String[] { "flexcustom" });

		} else {
			this.getView().setVisible(true, new String[] { "flexfilter" });
			this.getView().setVisible(false, new String[] { "flexcustom" });

			if (!conditionParams.isEmpty()) {
				String entityNumber = conditionParams.getString("number");
				FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
				filterGrid.setEntityNumber(entityNumber);
				List<String> keys = new ArrayList<>();
				List<IDataEntityProperty> dps = ArchiveFormUtils.getEntityPropertiesForChoose(entityNumber, false);
				// The es type and log entities can only be filtered on opdate, which matches the
				// opdate range rule the parent enforces on save for log entities.
				if ("es".equals(filterType) || ArchiveService.isLogEntity(entityNumber)) {
					keys.add("opdate");
				} else {
					// For other entities, each property returned with a non-null alias becomes a
					// filter key. A basedata property is keyed by its number sub-property, so a
					// property org whose number property is number becomes org.number.
					dps.forEach(dp -> {
						String alias = dp.getAlias();
						if (Objects.nonNull(alias) || StringUtils.isNotEmpty(alias)) {
							// 如果为basedata类型，切换属性为number
							if (dp instanceof BasedataProp) {
								keys.add(dp.getName() + "." + ((BasedataProp) dp).getNumberProp());
							} else {
								keys.add(dp.getName());
							}
						}
					});
					
				}
				filterGrid.setFilterFieldKeys(keys);
			}
		}
	}
    
	/**
	 * Prefills the grid after binding, relying on the filter type that afterCreateNewData put in
	 * the page cache.
	 */
	@Override
	public void afterBindData(EventObject e) {
		String filterType = getPageCache().get("filtertype");
		// 自定义不初始化加载筛选行
		if (!"custom".equals(filterType)) {
			FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");// 获取过滤条件控件
			String filter = loadFilter();
			FilterCondition filterCondition = null;
			// The stored entry is a serialized FilterCondition; when there is none, nothing is
			// deserialized.
			if (filter != null) {
				filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filter, FilterCondition.class);
			}
			//加载过后，有包含对应的清除过滤条件则展示出来，为空则默认带出业务日期区间筛选行
			if (filterCondition != null) {
				filterGrid.SetValue(filterCondition);
			}else{
				// With no stored condition, an entity that has bizdate (preferred) or biztime gets
				// one BETWEEN row on that field with no values yet, so the user only has to fill
				// in the range.
				List<String> filterFieldKeys = filterGrid.getFilterFieldKeys();
				if(filterFieldKeys.contains("bizdate")||filterFieldKeys.contains("biztime")){
					filterCondition = filterGrid.getFilterGridState().getFilterCondition();// 取出筛选列
					List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
					List<FilterValue> filterValues = new ArrayList<FilterValue>(2);
					filterRow.add(new SimpleFilterRow("", CompareTypeEnum.BETWEEN.getId(), filterFieldKeys.contains("bizdate")?"bizdate":"biztime", "", "0", filterValues));
					filterGrid.SetValue(filterCondition);
				}
			}
		}
    }

	/**
	 * Caches the filter type for later events and, for custom, prefills archiveplugin with the
	 * previously stored class name. loadFilter reads the cache, so the put must come first.
	 */
	public void afterCreateNewData(EventObject e) {
		// 缓存筛选条件类型
		String filterType = (String) this.getView().getFormShowParameter().getCustomParam("filtertype");
		this.getPageCache().put("filtertype", filterType);
		if ("custom".equals(filterType)) {
			this.getModel().setValue("archiveplugin", this.loadFilter());
		}
	}

	/**
	 * 单击事件调解用方法
	 * 
	 * @param evt 参数集合
	 */
	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if (StringUtils.equals(key,"btn_ok")) { //保存按钮进入
			String filterType = this.getPageCache().get("filtertype");// 筛选类型：es、单据、自定义
			Map<String, Object> map = new HashMap<String, Object>(2);
			// For custom, a non-empty class name must load and must be a proper subtype of
			// ArchivePlugin; the second check rejects ArchivePlugin itself. On failure a tip is
			// shown and the dialog stays open. An empty name is returned as it is.
			if ("custom".equals(filterType)) {
				// 自定义清理时
				String filter = (String) this.getModel().getValue("archiveplugin");
				if (StringUtils.isNotEmpty(filter)) {
					Class<?> archivePluginClazz;
					try {
						archivePluginClazz = Class.forName(filter);
						if (!ArchivePlugin.class.isAssignableFrom(archivePluginClazz)
								|| archivePluginClazz.isAssignableFrom(ArchivePlugin.class)) {
							this.getView().showTipNotification(String.format(
									ResManager.loadKDString("%s需要实现ArchivePlugin类",
											"ArchiveConfigEditPlugin_7", "bos-cbs-plugin", new Object[0]),
									filter));
							return;
						}
					} catch (ClassNotFoundException ex) {
						this.getView().showTipNotification(String.format(
								ResManager.loadKDString("未找到插件类：%s",
										"ArchiveConfigEditPlugin_8", "bos-cbs-plugin", new Object[0]),
								filter));
						return;
					}
				}
				map.put(filterType, filter);
				
			} else {
				// 其他筛选条件类型时
				FilterCondition filterCondition = this.getFilter();// 取出筛选条件
				// For other types, the grid's condition is serialized. An empty grid yields an
				// empty string, which the parent treats as no condition set.
				String filter = saveFilter(filterCondition);
				map.put(filterType, filter);
			}
			
			// For example, type bill gives {"bill": "<serialized FilterCondition>"}, and the
			// parent stores this whole string as its condition.
			JSONObject jsonObject = new JSONObject(map);
			this.getView().returnDataToParent(jsonObject.toString());
			this.getView().close();
		}
	}

	/**
	 * 从控件中取出过滤条件
	 * @return FilterCondition 过滤条件
	 */
	private FilterCondition getFilter() {
		// 1、取出控件
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");// 筛选列表获取过滤条件
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		FilterCondition condition = filterGridState.getFilterCondition();// 取出筛选列
		return condition;
	}

	/**
	 * 取出过滤条件
	 * @return condition
	 */
	private String loadFilter() {
		// 1、从父级获取配置参数（清除条件）
		String condition = (String) this.getView().getFormShowParameter().getCustomParam("condition");
		// A blank stored condition leaves nothing to prefill. Otherwise only the entry for the
		// cached filter type is returned.
		if (StringUtils.isBlank(condition)) {
			return null;
		}
		HashMap<String, String> map = ArchiveFormUtils.parseCondition(condition);
		String filterType = this.getPageCache().get("filtertype");
		String filter = map.get(filterType);
		return filter;
	}
	
	
	
	/**
	 * 将过滤条件存放到字符串中
	 * @param filterCondition 过滤条件
	 * @return filter 过滤条件
	 */
	private String saveFilter(FilterCondition filterCondition) {
		String filter = "";
		// A null condition, or one with no rows, becomes an empty string rather than JSON.
		if (null != filterCondition && !filterCondition.getFilterRow().isEmpty()) {
			filter=SerializationUtils.toJsonString(filterCondition);
		}
		return filter;
	}
}
