/*
 * Drives the edit form of an archive clean configuration. Choosing a business entity in billset
 * copies its number and name into the form, resets the condition and decides which condition types
 * may be used. Clicking conditiondesc opens the bos_cbs_archi_condition modal with the stored
 * condition JSON. closedCallBack receives a JSON object keyed by filter type, keeps it in
 * condition and writes a readable description into conditiondesc. Disable, delete, enable and save
 * are checked against running scheduled tasks, persisted state and, for log entities, the shape of
 * the condition. After each operation an operate-log entry describing the entity and its condition
 * is written.
 */
package kd.bos.cbs.plugin.archive.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.archive.ArchiveManager;
import kd.bos.archive.enums.ArchiveConfigFilterTypeEnum;
import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.task.service.elasticsearch.LogEntityQFilterUtil;
import kd.bos.archive.task.service.elasticsearch.config.ESConfig;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveFormUtils;
import kd.bos.cbs.plugin.archive.common.util.ArchiveOperateLog;
import kd.bos.cbs.plugin.archive.common.util.ConditionParseUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 归档配置编辑界面
 *
 */
public class ArchiveCleanEditPlugin extends AbstractFormPlugin implements ArchiveConstant {
	

	/**
	 * Registers the toolbar item listener and makes the conditiondesc field clickable, so click
	 * can open the condition dialog.
	 */
	@Override
    public void registerListener(EventObject e) {
        addItemClickListeners(new String[] { "tbmain" });
        this.addClickListeners(new String[] { "conditiondesc"});
    }

	
    /**
     * New configurations start with moving type 1, the same value propertyChanged restores
     * whenever the business entity changes.
     */
    public void afterCreateNewData(EventObject e) {
		getModel().setValue("movingtype", "1");
    }

	/**
	 * Before an existing record is bound, the condition type choices are rebuilt from the saved
	 * entity. A bill condition is also re-rendered, because conditiondesc shows the parsed QFilter
	 * text rather than the stored JSON.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		// 加载数据到编辑界面前 根据业务实体设置条件类型字段内容
		DynamicObject entityNumber = this.getModel().getDataEntity().getDynamicObject("billset");
		if (entityNumber != null) {
			String number = entityNumber.getString("number");
			setFilterType(number);

			DynamicObject dataEntity = this.getModel().getDataEntity();
			String filtertype = dataEntity.getString("filtertype");// 筛选类型
			String condition = dataEntity.getString("condition");// 条件内容
			JSONObject jsonObject= JSONObject.parseObject(condition);
			// Only the bill type is rendered here. The condition JSON holds one entry keyed by
			// filter type, for example {"bill": "..."}, and that entry is parsed against the
			// entity number. A null condition parses to null and leaves conditiondesc untouched.
			if (filtertype.equalsIgnoreCase("bill") && null!= jsonObject) {
				QFilter qFilter = ConditionParseUtil.parse2QFilter(number, jsonObject.getString(filtertype));
				this.getModel().setValue("conditiondesc", qFilter.toString());
			}
		}
	}
    /**
     * 单击事件调解用方法
     * @param evt 参数集合
     */
    @Override
    public void click(EventObject evt){
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        IFormView view = this.getView();
        //清除条件。
		if ("conditiondesc".equals(key)) {
			// An empty map means no business entity is selected, so the dialog is not opened;
			// otherwise the map carries number and name.
			Map<String, String> entityInfoInMap = this.getSelectedEntityInfoInMap();
			if (entityInfoInMap.isEmpty()) {
				String tip = ResManager.loadKDString("请先选择清除实体。", "ArchiveCleanEditPlugin_0", "bos-cbs-plugin", new Object[0]);
				view.showTipNotification(tip);
			} else {
				// The filter type decides what the dialog shows, either a filter grid or a custom
				// plugin class field, so it must be chosen first.
				String filterType = (String)this.getModel().getValue("filtertype");
				if (StringUtils.isEmpty(filterType)) {
					String tip = ResManager.loadKDString("请先选择条件类型。", "ArchiveCleanEditPlugin_1", "bos-cbs-plugin", new Object[0]);
					view.showTipNotification(tip);
				} else {
					FormShowParameter fsp = new FormShowParameter();
					fsp.setFormId("bos_cbs_archi_condition");
					fsp.getOpenStyle().setShowType(ShowType.Modal);
					fsp.setCaption(ResManager.loadKDString("清除条件", "ArchiveCleanEditPlugin_3", "bos-cbs-plugin", new Object[0]));
					// The dialog receives the entity info, the full stored condition JSON and the
					// current filter type, and it reads back only the entry for that type.
					fsp.getCustomParams().put("conditionParams", entityInfoInMap);
					fsp.getCustomParams().put("condition", this.getModel().getValue("condition"));
					fsp.getCustomParams().put("filtertype", this.getModel().getValue("filtertype"));
					// This action id must match the case in closedCallBack, where the returned
					// JSON is handled.
					fsp.setCloseCallBack(new CloseCallBack(this, "CONDITION_FORM_CALL_BACK"));
					view.showForm(fsp);
				}
			}
		}
    }

    /**
     * Builds a map with the selected entity's number and localized name, read through the entity
     * type's number and name properties. It returns an empty map when billset is empty.
     */
    private Map<String,String> getSelectedEntityInfoInMap() {
        Map<String,String> ret = new HashMap<>(2);
        DynamicObject curBill = (DynamicObject)this.getModel().getValue("billset");
        if(curBill != null){
            RefEntityType rdType = (RefEntityType)curBill.getDataEntityType();
            ret.put("number", (String)curBill.get(rdType.getNumberProperty()));
            ret.put("name", ((ILocaleString)curBill.get(rdType.getNameProperty())).getLocaleValue());
        }
        return ret;
    }
	
	
	/**
	 * Handling billset changes keeps number, entitynumber and name in step with the selected
	 * entity and discards any condition built for the previous entity.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String property = e.getProperty().getName();
		IDataModel model = this.getModel();
		// 切换业务实体,则切换number、name，清空条件、条件说明，重置迁移方式并重新设置条件类型
		if ("billset".equals(property)) {

			// 业务对象、number、name
			DynamicObject archiveBillSet = model.getDataEntity().getDynamicObject("billset");
			if (archiveBillSet == null) {
				return; // 清除业务对象的时候 直接返回 要不然下面会报空指针异常或给number name 等赋上空
			}
			String number = archiveBillSet.getString("number");
			String name = archiveBillSet.getString("name");
			model.setValue("number", number);// number
			model.setValue("entitynumber", number);// entitynumber
			model.setValue("name", name);// 归档名称

			// 清空条件、条件说明，重置迁移方式
			model.setValue("condition", null);// 条件
			model.setValue("conditiondesc", null);// 条件说明
			model.setValue("movingtype", "1");// 迁移方式
			// This is re-evaluated after every entity change, because the allowed condition types
			// depend on whether the new entity is a log entity.
			setFilterType(number);
		}
	}
	
	/**
	 * 存在es实体 且 es服务器可用时 则默认使用es 否则 根据业务实体是否为es来设置条件类型
	 * @param number 业务实体number
	 */
	private void setFilterType(String number) {
		// There are three outcomes. A log entity with the ES log server enabled locks filtertype
		// to the Elasticsearch key. A log entity without it locks filtertype to the bill key. Any
		// other entity gets an editable combo limited to bill and custom, and its current value is
		// left as it is.
		boolean isESForm = ArchiveService.isLogEntity(number);// 日志实体
		boolean isESServer = ESConfig.getDcESServer().isEslogEnable();
		if (isESForm && isESServer) {
			this.getView().setEnable(false, new String[] { "filtertype" });
			this.getModel().setValue("filtertype", ArchiveConfigFilterTypeEnum.ELASTICSEARCH.getKey());// 页面默认显示
		} else if (isESForm) {
            this.getView().setEnable(false, new String[] { "filtertype" });
            this.getModel().setValue("filtertype",  ArchiveConfigFilterTypeEnum.BILL.getKey());
        } else {
			// 条件类型仅提供单据与自定义两种
			ComboEdit comboEdit = (ComboEdit) this.getControl("filtertype");
			List<ComboItem> comboItems = new ArrayList<ComboItem>(8);
			ComboItem bill = new ComboItem(new LocaleString(
					ResManager.loadKDString("单据", "ArchiveCleanEditPlugin_4", "bos-cbs-plugin", new Object[0])), "bill");
			ComboItem custom = new ComboItem(
					new LocaleString(
							ResManager.loadKDString("自定义", "ArchiveCleanEditPlugin_5", "bos-cbs-plugin",
									new Object[0])),
					"custom");
			comboItems.add(bill);
			comboItems.add(custom);
			comboEdit.setComboItems(comboItems);
			this.getView().setEnable(true, new String[] { "filtertype" });
		}

	}

	/**
	 * Handles the condition dialog's result. A null result, which means the dialog was closed
	 * without returning data, and an empty JSON object both leave the form unchanged.
	 */
	@Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        IDataModel model = this.getModel();
        String actionId = closedCallBackEvent.getActionId();
        String retData = (String)closedCallBackEvent.getReturnData();
        if(retData == null){
            return;
        }
        switch(actionId){
            case "CONDITION_FORM_CALL_BACK":
            	String filtertype = (String)model.getValue("filtertype");// 筛选类型
				JSONObject jsonObject = JSONObject.parseObject(retData);
				//如果条件描述的值不为空，则设置到条件描述字段上去
				if(jsonObject.isEmpty()){
					return;
				}
                // A custom entry takes precedence over the current filter type. For example,
                // {"custom": "a.b.Plugin"} sets conditiondesc to customClass:a.b.Plugin.
                if(jsonObject.getString("custom") != null){
                	model.setValue("conditiondesc", "customClass:" + jsonObject.getString("custom"));// 设置条件描述
				}else{
                	// Otherwise the entry under the form's current filter type is parsed into a
                	// QFilter for display. An empty entry, such as the empty string the dialog
                	// returns for a grid with no rows, clears condition and returns before
                	// anything is stored.
                	String condition = jsonObject.getString(filtertype);
					if(StringUtils.isEmpty(condition)){
						this.getView().showTipNotification(ResManager.loadKDString("未设置条件或条件值，请重新配置清除条件。", "ArchiveCleanEditPlugin_2", "bos-cbs-plugin", new Object[0]));
						model.setValue("condition", null);
						return;
					}else{
						model.setValue("conditiondesc",ConditionParseUtil.parse2QFilter((String)model.getValue("number"),condition).toString());// 设置条件描述
					}
				}
				// The raw JSON, still keyed by filter type, is what gets stored. beforeBindData,
				// save validation and afterDoOperation each look up their entry from it.
				model.setValue("condition", retData);
                break;
            default:
                break;
        }
    }
	
	
	/**
	 * setCancel(true) stops the operation after the tip has been shown.
	 */
	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate)e.getSource();
        String operateKey = op.getOperateKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        if("disable".equals(operateKey) || "delete".equals(operateKey)){
			Long id = (Long)model.getDataEntity().getPkValue();
			// Disable and delete are refused while checkConfigEnd reports that a scheduled task is
			// still using this configuration id.
			if (!ArchiveManager.get().checkConfigEnd(id)) {
				String tip = ResManager.loadKDString("调度任务正在运行该配置，不允许操作。", "ArchiveConfigEditPlugin_5", "bos-cbs-plugin", new Object[0]);
				view.showTipNotification(tip);
				e.setCancel(true);
			}
		}else if("enable".equals(operateKey)){
            // Enable requires the record to exist in bos_cbs_archi_config, so a new form that has
            // not been saved cannot be enabled.
            if(!ORM.create().exists("bos_cbs_archi_config", model.getDataEntity().getPkValue())){
				String tip = ResManager.loadKDString("请先保存配置。", "ArchiveConfigEditPlugin_6", "bos-cbs-plugin", new Object[0]);
				view.showTipNotification(tip);
				e.setCancel(true);
            }
        }else if("save".equals(operateKey)){
        	//校验_条件是否符合实体规则_Start
            DynamicObject entityNumber = model.getDataEntity().getDynamicObject("billset");
            // An empty billset is left to the form's required-field rules.
            if (entityNumber == null) {
                return;
            }
            String number = entityNumber.getString("number");
            // Only log entities get condition validation on save; other entities are saved with
            // whatever condition they have, including none.
            if(ArchiveService.isLogEntity(number)){
            	String condition  = (String)model.getValue("condition");
            	String filtertype = (String)model.getValue("filtertype");
            	JSONObject jsonObject = JSONObject.parseObject(condition);
            	if(jsonObject == null){
            		view.showTipNotification(ResManager.loadKDString("未设置条件或条件值，请重新配置清除条件。", "ArchiveCleanEditPlugin_2", "bos-cbs-plugin", new Object[0]));
            		e.setCancel(true);
            		return;
            	}
            	// The stored condition is parsed for the current filter type and must pass
            	// LogEntityQFilterUtil.verify. According to the tip, it must be a range on opdate,
            	// such as opdate<=end or start<opdate<end.
            	QFilter qFilter = ConditionParseUtil.parse2QFilter(number, jsonObject.getString(filtertype));
            	boolean isTrue = LogEntityQFilterUtil.verify(qFilter);
            	if(!isTrue){
                    String tip = ResManager.loadKDString("日志表单归档规则校验失败，需根据操作时间按区间归档，如opdate<=截止时间或开始时间<opdate<截止时间等。",
                            "ArchiveConfigEditPlugin_18", "bos-cbs-plugin", new Object[0]);
                    view.showTipNotification(tip);
            		e.setCancel(true);
            		return;
            	}
            }
        }
    }
    

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 关闭时不提示数据未保存
        this.getModel().setDataChanged(false);
    }

	/**
	 * Runs after every operation, not only after save, and logs the entity number together with a
	 * description of its condition.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

		IDataModel model = this.getModel();
		String number = (String) model.getValue("number");
		
		String condition = (String) model.getValue("condition");
		// The condition is looked up by filter type, using the same keyed JSON layout written by
		// closedCallBack. With no condition stored there is no condition value.
		HashMap<String, String> map = ArchiveFormUtils.parseCondition(condition);
		String filtertype = (String) model.getValue("filtertype");
		String conditionValue = map != null ? map.get(filtertype) : null;
		
		// The description is customClass:<class> for custom conditions and the parsed QFilter text
		// otherwise. It falls back to the entity number when no entity is chosen or no entry
		// exists for the filter type.
		String value = "";
		// 有业务实体
		if (model.getValue("billset") != null && conditionValue != null) {
			// 自定义
			if ("custom".equals(filtertype)) {
				value = "customClass:" + conditionValue;
			} else {
				value = ConditionParseUtil.parse2QFilter((String) model.getValue("number"), conditionValue).toString();// 条件说明
			}
		} else {
			value = (String) model.getValue("number");// 业务对象
		}
		
		// 清除业务对象,条件说明
		value = "CleanNumber:" + number + "\n" + "CleanCondition:" + value;
		// The entry is logged under the form's entity type name and display name. For example,
		// number demo_bill with filtertype custom and condition {"custom":"a.b.C"} logs
		// CleanNumber:demo_bill, a newline, then CleanCondition:customClass:a.b.C.
		ArchiveOperateLog.insertOperateLog(afterDoOperationEventArgs, getModel().getDataEntityType().getName(),
				getModel().getDataEntityType().getDisplayName().getLocaleValue(), value, getView(), false);
	}
}
