/*
 * Edits a sharding strategy's parameter text as separate form fields and returns it to the parent
 * form as newline-ended key=value lines. When the form opens, the text in the "strategyparams"
 * entry of the "shardEntityInfoMap" custom parameter is parsed, only the fields that apply to the
 * strategy are shown and filled, and the text after the last known key line becomes the key
 * mapper. On OK, the mod count and the reserved keys are checked, and the non-empty fields are
 * joined back in a fixed order and returned under "strategyparams". Clicking the indices field
 * opens a modal field picker, and its result comes back through closedCallBack.
 */
package kd.bos.cbs.plugin.sharding.edit;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.cbs.plugin.sharding.common.util.ShardingStrategyFormUtils;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.DataRowsRange;

public class ShardingParamsEditPlugin extends AbstractFormPlugin implements Const {
	
	private static final String btn_OK = "btnok";

	/**
	 * These are the key names that click() writes lines for from the form's own fields, so the key
	 * mapper text may not define any of them.
	 */
	private static final String[] paramsKeys = {"range", "indices", "cust_class", "mod", "delim", "pattern"};

	@Override
	public void registerListener(EventObject e) {
		// The indices field takes clicks so that click() can open the field picker for it.
		this.addClickListeners(new String[] { btn_OK, "indices" });
	}
	
	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		IDataModel model = getModel();
		if (btn_OK.equals(key)) {
			Map<String, String> retData = new HashMap<>();
			String dataRowRange = (String) model.getValue("range");
			String customClass = (String) model.getValue("customclass");
			String customParams = (String) model.getValue("customparams");
			BigDecimal mod = (BigDecimal) model.getValue("mod");
			int modMax = XDBConfig.get().getModMax();
			// Counts above XDBConfig's modMax stop the submit with a message and return nothing;
			// with modMax 64, for example, a mod of 65 is rejected.
			if (mod.compareTo(new BigDecimal(modMax)) > 0) {
				this.getView().showMessage(ResManager.loadKDString("分片数量不能超过%s。", "ShardingParamsEditPlugin_0",
						"bos-cbs-plugin", modMax));
				return;
			}
			String pattern = (String) model.getValue("pattern");
			String indices = (String) model.getValue("indices");
			String delim = (String) model.getValue("delim");
			// 校验自定义参数是否包含关键字
			String keyMapper = (String) model.getValue("keymapper");
			if (StringUtils.isNotEmpty(keyMapper)) {
				Properties ps =  ShardingStrategyFormUtils.convertString2Properties(keyMapper);
				for (String paramsKey : paramsKeys) {
					if (ps.containsKey(paramsKey)) {
						this.getView().showMessage(ResManager.loadKDString("自定义参数不能包含关键字：%s。",
								"ShardingParamsEditPlugin_2", "bos-cbs-plugin", paramsKey));
						return;
					}
				}
			}
			// The custom params may not set cust_class, because that line is written from the
			// customclass field.
			if (StringUtils.isNotEmpty(customParams)) {
				Properties ps = ShardingStrategyFormUtils.convertString2Properties(customParams);
				if (ps.containsKey("cust_class")) {
					this.getView().showMessage(ResManager.loadKDString("自定义参数不能包含关键字：%s。",
							"ShardingParamsEditPlugin_2", "bos-cbs-plugin", "cust_class"));
					return;
				}
			}

			// Lines go in the order range, indices, cust_class, custom params, mod, delim,
			// pattern, key mapper, and each ends in '\n'. Mod is written only when it is above
			// zero. For example, range "less10" with mod 3 and nothing else gives
			// "range=less10\nmod=3\n". setShardingParams depends on this order when it splits the
			// text back.
			String shardingParams =
					(StringUtils.isNotEmpty(dataRowRange) ? "range=" + dataRowRange + '\n' : "") +
					(StringUtils.isNotEmpty(indices) ? "indices=" + indices + '\n' : "") +
					(StringUtils.isNotEmpty(customClass) ? "cust_class=" + customClass + '\n' : "") +
					(StringUtils.isNotEmpty(customParams) ? customParams + '\n' : "") +
					(mod.compareTo(BigDecimal.ZERO) > 0 ? "mod=" + mod.toString() + '\n' : "") +
					(StringUtils.isNotEmpty(delim) ? "delim=" + delim + '\n' : "") +
					(StringUtils.isNotEmpty(pattern) ? "pattern=" + pattern + '\n' : "") +
					(StringUtils.isNotEmpty(keyMapper) ? keyMapper + '\n' : "");
			retData.put("strategyparams", shardingParams);
	      	this.getView().returnDataToParent(retData);
	      	// The data is handed to the parent before the view closes, so the parent's close
	      	// callback can read it.
	      	this.getView().close();
		} else if ("indices".equals(key)) {
			// The picker receives the entity info map with the current indices value and a
			// selectIndices flag added.
			JSONObject shardEntityInfoMap = (JSONObject)this.getView().getFormShowParameter().getCustomParam("shardEntityInfoMap");
			shardEntityInfoMap.put("indices", model.getValue("indices"));
			shardEntityInfoMap.put("selectIndices", "true");
			FormShowParameter fsp = new FormShowParameter();
			fsp.setCaption(ResManager.loadKDString("设置快速索引字段", "ShardingParamsEditPlugin_1", "bos-cbs-plugin"));
			fsp.setFormId("bos_cbs_shard_fields");
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.getCustomParams().put("shardEntityInfoMap", shardEntityInfoMap);
			// This action id is the one matched in closedCallBack.
			fsp.setCloseCallBack(new CloseCallBack(this, "FIELDS_FORM_CALL_BACK"));
			this.getView().showForm(fsp);
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		IDataModel model = getModel();
		String actionId = closedCallBackEvent.getActionId();
		Object retData = closedCallBackEvent.getReturnData();
		// Closing the picker without return data leaves indices as it was.
		if (retData == null) {
			return;
		}
		switch (actionId) {
		case "FIELDS_FORM_CALL_BACK" :
			model.setValue("indices", retData);
			break;
		}
	}

	public void afterCreateNewData(EventObject e) {
		IFormView view = getView();
		// Every optional field is hidden first, so showParamsVisible only has to turn on the ones
		// its strategy uses.
		view.setVisible(false, "delim", "keymapper", "mod", "pattern", "customclass", "customparams");
		
		JSONObject shardEntityInfoMap = (JSONObject)view.getFormShowParameter().getCustomParam("shardEntityInfoMap");
		showParamsVisible(shardEntityInfoMap);
	}
	
	private void showParamsVisible(JSONObject shardEntityInfoMap) {
		IDataModel model = getModel();
		IFormView view = getView();
		if (Objects.nonNull(shardEntityInfoMap)) {
			String number = (String)shardEntityInfoMap.get("number");
			String shardingFields = (String)shardEntityInfoMap.get("shardingfields");
			String shardingStrategy = (String)shardEntityInfoMap.get("strategy");
			String shardingParams = (String)shardEntityInfoMap.get("strategyparams");
			Properties ps = ShardingStrategyFormUtils.convertString2Properties(shardingParams);
			model.setValue("indices", ps.getProperty("indices"));
			// A text with no range line falls back to DataRowsRange.less10.
			model.setValue("range", ps.getProperty("range", DataRowsRange.less10.name()));
			// Each case shows the fields its strategy uses and sets any hidden mod or pattern to
			// null, so values from another strategy do not carry over. Mod falls back to "3" and
			// delim to "#" when the text lacks them.
			switch (shardingStrategy) {
				case "IDSequenceStrategy" : {
					view.setVisible(true, "pattern", "keymapper");
					model.setValue("pattern", ps.getProperty("pattern"));
					model.setValue("mod", null);
					break;
				}
				case "HashModStrategy" : {
					// When a sharding field is a date field, HashMod takes a pattern instead of a
					// mod count.
					if (isFieldsIncludeDateProp(number, shardingFields)) {
						view.setVisible(true, "mod", "pattern", "keymapper");
						model.setValue("pattern", ps.getProperty("pattern"));
						model.setValue("mod", null);
					} else {
						view.setVisible(true, "mod", "keymapper");
						model.setValue("mod", ps.getProperty("mod", "3"));
						model.setValue("pattern", null);
					}
					break;
				}
				case "DateModStrategy" : {
					view.setVisible(true, "mod", "pattern", "keymapper");
					model.setValue("mod", ps.getProperty("mod", "3"));
					model.setValue("pattern", ps.getProperty("pattern"));
					break;
				}
				case "MapStrategy" : {
					if (isFieldsIncludeDateProp(number, shardingFields)) {
						view.setVisible(true, "delim", "keymapper", "pattern");
						model.setValue("pattern", ps.getProperty("pattern"));
					} else {
						view.setVisible(true, "delim", "keymapper");
						model.setValue("pattern", null);
					}
					model.setValue("mod", null);
					model.setValue("delim", ps.getProperty("delim", "#"));
					break;
				}
				case "custom_strategy" : {
					view.setVisible(true, "customclass", "customparams");
					if (StringUtils.isNotEmpty(shardingParams)) {
						String customClass = ps.getProperty("cust_class");
						int lastIndexLine = shardingParams.lastIndexOf("\n");
						int length = shardingParams.length();
						int beginIndex = customClass == null ? length
								: Math.min(shardingParams.indexOf(customClass) + customClass.length() + 1, length);
						int endIndex = lastIndexLine + 1 == length ? lastIndexLine : length;
						String customParams = shardingParams.substring(beginIndex, Math.max(beginIndex, endIndex));
						model.setValue("customclass", customClass);
						model.setValue("customparams", customParams);
					}
					model.setValue("mod", null);
					model.setValue("pattern", null);
					break;
				}
				default :
					view.setVisible(true, "keymapper");
					model.setValue("mod", null);
					model.setValue("pattern", null);
					break;
			}
			// Runs after the strategy fields are filled, so keymapper is set last from the
			// remaining text.
			// A custom strategy's params are its class and own lines, not a key mapper.
			if (!"custom_strategy".equals(shardingStrategy)) {
				setShardingParams(shardingParams, ps);
			}
		}
	}

	/**
	 * The position just after the line "key=value" of the params text, or -1 when it has none.
	 */
	private int afterLine(String shardingParams, String key, Properties ps) {
		String line = key + "=" + ps.getProperty(key);
		// Padding both sides with newlines makes the match a whole line, so "mod=3" never matches
		// inside "xmod=3". In "range=less10\nmod=3\nk=v\n" the mod line is found at 13, and 13+5+1
		// gives 19, where "k=v" begins.
		int begin = ("\n" + shardingParams + "\n").indexOf("\n" + line + "\n");
		return begin < 0 ? -1 : begin + line.length() + 1;
	}

	/**
	 * Key mapper text is taken as everything after the line of the first key found, checked in
	 * the order pattern, delim, mod, indices, range, which is the reverse of the order in which
	 * click() writes them. One trailing newline is dropped, and so is a leading one.
	 */
	private void setShardingParams(String shardingParams, Properties ps) {
		// Empty params leave keymapper untouched.
		if (StringUtils.isNotEmpty(shardingParams)) {
			int beginIndex = -1;
			if (ps.getProperty("pattern") != null) {
				beginIndex = afterLine(shardingParams, "pattern", ps);
			} else if (ps.getProperty("delim") != null) {
				beginIndex = afterLine(shardingParams, "delim", ps);
			} else if (ps.getProperty("mod") != null) {
				beginIndex = afterLine(shardingParams, "mod", ps);
			} else if (ps.getProperty("indices") != null) {
				beginIndex = afterLine(shardingParams, "indices", ps);
			} else if (ps.getProperty("range") != null) {
				beginIndex = afterLine(shardingParams, "range", ps);
			}
			int length = shardingParams.length();
			// No mapper is set when the key line is not found (-1) or is the last line, so that
			// begin reaches the end of the text.
			if (beginIndex != -1 && beginIndex < length) {
				int lastIndexLine = shardingParams.lastIndexOf("\n");
				String mapper = shardingParams.substring(beginIndex, lastIndexLine + 1 == length ? lastIndexLine : length);
				if (mapper.indexOf("\n") == 0) {
					mapper = mapper.substring(1);
				}
				getModel().setValue("keymapper", mapper);
			}
		}
	}

	/**
	 * 判断分片字段中是否包含日期类型
	 * @param number 实体编码
	 * @param shardingFields 分片字段
	 * @return 是否包含日期类型字段
	 * @see DateTimeProp
	 */
	private boolean isFieldsIncludeDateProp(String number, String shardingFields) {
		// The exact comparison against the split names decides, so a date field "bizdate" does not
		// match a sharding field "bizdate2". The contains() check only skips date fields whose
		// name does not appear in the text at all.
		String[] fields = shardingFields.split(",");
		List<IDataEntityProperty> dps = ShardingStrategyFormUtils.getEntityPropertiesForSharding(number, false);
		// Only the entity's DateTimeProp properties are kept.
		List<IDataEntityProperty> dateDp = dps.stream().filter(dp -> dp instanceof DateTimeProp).collect(Collectors.toList());
		for (IDataEntityProperty dp : dateDp) {
			String dpName = dp.getName();
			if (shardingFields.contains(dpName)) {
				for (String field : fields) {
					if (field.equals(dpName)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
