/*
 * Builds a dialog that lists sharding strategies for one entity and hands the chosen one back to
 * the caller. When new data is created, the custom parameter shardEntityInfoMap supplies the
 * sharding field list and the form number. The field's property type picks one group of card-entry
 * rows, each filled with a strategy code, a display name and three detail lines, and the row count
 * is kept in the page cache. A row click unticks every row using that cached count and then ticks
 * the clicked row, and a previously stored strategy is ticked when the dialog opens. On OK, the
 * single ticked row's code and name are returned to the parent view and the dialog closes.
 */
package kd.bos.cbs.plugin.sharding.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.cbs.plugin.sharding.common.util.ShardingStrategyFormUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * @Description 选择分片策略插件
 */
public class ShardingChooseStrategyEditPlugin extends AbstractFormPlugin implements Const, RowClickEventListener {
    /**
     * Control key of the confirm button, registered for clicks in registerListener and compared in
     * click.
     */
    private static final String btn_OK = "btnok";
    /**
     * Page-cache key under which showSelectableStrategy stores the number of strategy rows as a
     * string, so clearOtherRowSelect can untick every row.
     */
    private static String ENTRY_COUNT = "entryCount";

    /**
     * Names the four row groups that showSelectableStrategy can build; getType gives the string
     * its switch matches, so changing a type string without its case label leaves the dialog with
     * no rows.
     */
    public enum StrategyType {
        pk_type("pkType"),
        mod_type("modType"),
        date_type("dateType"),
        multi_type("multiType"),;

        private String type;

        private StrategyType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Only the OK button gets a click listener here; row clicks on the card entry are routed
        // to entryRowClick.
        this.addClickListeners(btn_OK);
        CardEntry eg = this.getControl("entryentity");
        eg.addRowClickListener(this);
    }

    /**
     * Makes the checkboxes act like a radio group: every row is unticked first, then the clicked
     * one is ticked. For example, with the four pk rows, clicking row 2 sets rows 0 to 3 false and
     * then sets row 2 true.
     */
    public void entryRowClick(RowClickEvent evt) {
        IDataModel model = getModel();
        int row = evt.getRow();
        clearOtherRowSelect(model);
        model.setValue("strategybox", true, row);
    }

    /**
     * Loops over the count cached by showSelectableStrategy rather than the entry's size, so it
     * relies on that method having run for the current page.
     */
    private void clearOtherRowSelect(IDataModel model) {
        String entryCountString = getPageCache().get(ENTRY_COUNT);
        int size = Integer.parseInt(entryCountString);
        for (int i = 0; i < size; i++) {
            model.setValue("strategybox", false, i);
        }
    }

    @Override
    public void click(EventObject evt) {
        // The cast to Button holds because only btnok is registered for clicks in
        // registerListener.
        Button btn = (Button)evt.getSource();
        String key = btn.getKey();
        Map<String, String> retData = new HashMap<>();
        if (btn_OK.equals(key)) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // With no rows in the entry, the checks are skipped and an empty map is returned to
            // the parent.
            if (entryEntity.size() > 0) {
                // Collects every ticked row; the two checks below reject zero or several rows,
                // show a message and leave the dialog open.
                List<DynamicObject> dynamicObjectList = entryEntity.stream().filter(dy -> dy.getBoolean("strategybox")).collect(Collectors.toList());
                if (dynamicObjectList.size() == 0) {
                    this.getView().showMessage((ResManager.loadKDString("请勾选一种策略。", "ShardingChooseStrategyEditPlugin_0", "bos-cbs-plugin", new Object[0])));
                    return;
                }
                if (dynamicObjectList.size() > 1) {
                    this.getView().showMessage((ResManager.loadKDString("只能选择一种策略。", "ShardingChooseStrategyEditPlugin_1", "bos-cbs-plugin", new Object[0])));
                    return;
                }
                // strategy carries the code, such as HashModStrategy, and strategyzh_cn carries
                // the display text loaded through ResManager for that row.
                retData.putIfAbsent("strategy", dynamicObjectList.get(0).getString("strategy"));
                retData.putIfAbsent("strategyzh_cn", dynamicObjectList.get(0).getString("strategyval"));
            }
        }
        // Reached after a valid choice, after a click from a key other than btn_OK, and when the
        // entry has no rows; the parent gets the map and the dialog closes.
        this.getView().returnDataToParent(retData);
        this.getView().close();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();

        // The caller passes the entity's sharding settings as a fastjson object; if it is absent,
        // both helpers below do nothing.
        JSONObject shardEntityInfoMap = (JSONObject) view.getFormShowParameter().getCustomParam("shardEntityInfoMap");
        // Rows must exist before setSelectedStrategy searches them for the stored code, so this
        // order is required.
        listStrategyFromFields(shardEntityInfoMap);
        setSelectedStrategy(shardEntityInfoMap);
    }

    // 设置已选择策略
    private void setSelectedStrategy(JSONObject shardEntityInfoMap) {
        // Ticks the first row whose strategy code equals the stored one and stops there. An empty
        // code, or one not offered in the current group, leaves all rows unticked.
        if (shardEntityInfoMap != null) {
            String strategy = shardEntityInfoMap.getString("strategy");
            if (StringUtils.isEmpty(strategy)) {
                return;
            }
            IDataModel model = getModel();
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                if (entryEntity.get(i).getString("strategy").equals(strategy)) {
                    model.setValue("strategybox", true, i);
                    return;
                }
            }
        }
    }

    /**
     * Chooses the row group from the sharding field list. A comma means several fields, which
     * offers only the map and custom strategies. With one field, its property from
     * ShardingStrategyFormUtils decides. A date-time field gets the date group. A primary key,
     * long or decimal field gets the pk group, and so does a base-data field whose reference id
     * type is long. Any other field gets the mod group.
     */
    private void listStrategyFromFields(JSONObject shardEntityInfoMap) {
        IDataModel model = getModel();
        IFormView view = this.getView();
        if (shardEntityInfoMap != null) {
            String shardFields = (String) shardEntityInfoMap.get("shardingfields");
            String formId = shardEntityInfoMap.getString("number");
            List<IDataEntityProperty> dps = ShardingStrategyFormUtils.getEntityPropertiesForSharding(formId, false);
            // A list such as "fa,fb" counts as multiple fields, whatever the types of those fields
            // are.
            if (shardFields.contains(",")) {
                showSelectableStrategy(model, view, StrategyType.multi_type.getType());
            } else {
                // The single field name is matched exactly against the property names, and the
                // first match is used.
                List<IDataEntityProperty> dpList = dps.stream().filter(dp -> shardFields.equals(dp.getName())).collect(Collectors.toList());
                IDataEntityProperty dp = dpList.get(0);
                if (dp instanceof DateTimeProp) {
                    showSelectableStrategy(model, view, StrategyType.date_type.getType());
                } else if (dp instanceof PKFieldProp || dp instanceof LongProp || dp instanceof BasedataProp || dp instanceof DecimalProp) {
                    // A base-data field whose reference id is not long gets the mod strategies.
                    if (dp instanceof BasedataProp) {
                        BasedataProp bp = (BasedataProp) dp;
                        // Compares the type name of the referenced id property with "long"; a
                        // match gets the pk group, whose first row is the ID sequence strategy.
                        if ("long".equals(bp.getRefIdProp().getPropertyType().getName())) {
                            showSelectableStrategy(model, view, StrategyType.pk_type.getType());
                        } else {
                            showSelectableStrategy(model, view, StrategyType.mod_type.getType());
                        }
                    } else {
                        showSelectableStrategy(model, view, StrategyType.pk_type.getType());
                    }
                } else {
                    showSelectableStrategy(model, view, StrategyType.mod_type.getType());
                }
            }
        }
    }

    /**
     * Clears the entry and rebuilds it for one group, caching the row count before creating the
     * rows. Each case fills rows 0 to n-1, so the indices passed to the helpers must stay within
     * the batch size. The counts are 4 for pkType, 3 for modType, 6 for dateType and 2 for
     * multiType. An unknown type leaves the entry empty and the cache unchanged.
     */
    private void showSelectableStrategy(IDataModel model, IFormView view, String type) {
        // Deleting first keeps rows from an earlier group from mixing with the new ones.
        model.deleteEntryData("entryentity");
        CardEntry eg = view.getControl("entryentity");
        switch (type) {
            case "pkType":
                getPageCache().put(ENTRY_COUNT, "4");
                model.batchCreateNewEntryRow("entryentity", 4);
                showIDSequenceStrategy(model, 0);
                showHashModStrategy(model, 1);
                showMapStrategy(model, 2);
                showBaseCustomStrategy(model, 3);
                break;
            case "modType":
                getPageCache().put(ENTRY_COUNT, "3");
                model.batchCreateNewEntryRow("entryentity", 3);
                showHashModStrategy(model, 0);
                showMapStrategy(model, 1);
                showBaseCustomStrategy(model, 2);
                break;
            case "dateType":
                int num = 6;
                getPageCache().put(ENTRY_COUNT, num + "");
                model.batchCreateNewEntryRow("entryentity", num);
                showDateDayStrategy(model, 0);
                showDateMonthStrategy(model, 1);
                showDateYearStrategy(model, 2);
                showDateModStrategy(model, 3);
                // Only the date-mod row, index 3, has its third detail field made visible here;
                // the other rows keep the control's default visibility.
                eg.setChildVisible(true, 3, "strategydetail3");
                showMapStrategy(model, 4);
                showBaseCustomStrategy(model, 5);
                break;
            case "multiType":
                getPageCache().put(ENTRY_COUNT, "2");
                model.batchCreateNewEntryRow("entryentity", 2);
                showMapStrategy(model, 0);
                showBaseCustomStrategy(model, 1);
                break;
            default:
                break;
        }
    }

    // 按日分片策略
    private void showDateDayStrategy(IDataModel model, int inline) {
        model.setValue("strategyval", (ResManager.loadKDString("按日分片", "ShardingChooseStrategyEditPlugin_3", "bos-cbs-plugin", new Object[0])), inline);
        // This code is the value returned to the parent in click and matched by
        // setSelectedStrategy; the other fields are display text only.
        model.setValue("strategy", "DateDayStrategy", inline);
        model.setValue("strategydetail1", (ResManager.loadKDString("分片规则：分片属性值按yyMMdd格式化。", "ShardingChooseStrategyEditPlugin_4", "bos-cbs-plugin", new Object[0])), inline);
        // Every helper reuses resource key ShardingChooseStrategyEditPlugin_5 for the example
        // source-table line, so one translation serves all rows.
        model.setValue("strategydetail2", (ResManager.loadKDString("示例源表：t_gl_voucher", "ShardingChooseStrategyEditPlugin_5", "bos-cbs-plugin", new Object[0])), inline);
        model.setValue("strategydetail3", (ResManager.loadKDString("分表后：t_gl_voucher$200317、t_gl_voucher$200318、t_gl_voucher$200319。", "ShardingChooseStrategyEditPlugin_6", "bos-cbs-plugin", new Object[0])), inline);
    }

    // 按月分片
    private void showDateMonthStrategy(IDataModel model, int inline) {
        model.setValue("strategyval", (ResManager.loadKDString("按月分片", "ShardingChooseStrategyEditPlugin_7", "bos-cbs-plugin", new Object[0])), inline);
        model.setValue("strategy", "DateMonthStrategy", inline);
        model.setValue("strategydetail1", (ResManager.loadKDString("分片规则：分片属性值按yyyyMM格式化。", "ShardingChooseStrategyEditPlugin_8", "bos-cbs-plugin", new Object[0])), inline);
        model.setValue("strategydetail2", (ResManager.loadKDString("示例源表：t_gl_voucher", "ShardingChooseStrategyEditPlugin_5", "bos-cbs-plugin", new Object[0])), inline);
        model.setValue("strategydetail3", (ResManager.loadKDString("分表名：t_gl_voucher$202003、t_gl_voucher$202004、t_gl_voucher$202005。", "ShardingChooseStrategyEditPlugin_9", "bos-cbs-plugin", new Object[0])), inline);
    }

    // 按年分片
    private void showDateYearStrategy(IDataModel model, int inline) {

        model.setValue("strategyval", (ResManager.loadKDString("按年分片", "ShardingChooseStrategyEditPlugin_10", "bos-cbs-plugin", new Object[0])), inline);
        model.setValue("strategy", "DateYearStrategy", inline);
        model.setValue("strategydetail1", (ResManager.loadKDString("分片规则：分片属性值按yyyy格式化。", "ShardingChooseStrategyEditPlugin_11", "bos-cbs-plugin", new Object[0])), inline);
        model.setValue("strategydetail2", (ResManager.loadKDString("示例源表：t_gl_voucher", "ShardingChooseStrategyEditPlugin_5", "bos-cbs-plugin", new Object[0])), inline);
        model.setValue("strategydetail3", (ResManager.loadKDString("分表名：t_gl_voucher$2020、t_gl_voucher$2021、t_gl_voucher$2022。", "ShardingChooseStrategyEditPlugin_12", "bos-cbs-plugin", new Object[0])), inline);
    }

    // 按日期求模分片
    private void showDateModStrategy(IDataModel model, int inline) {

        model.setValue("strategyval", (ResManager.loadKDString("日期求模分片", "ShardingChooseStrategyEditPlugin_13", "bos-cbs-plugin", new Object[0])), inline);
        // The date-mod row sits at index 3 of the date group, which is the row whose third detail
        // showSelectableStrategy makes visible.
        model.setValue("strategy", "DateModStrategy", inline);
        model.setValue("strategydetail1", (ResManager.loadKDString("分片规则：分片属性值格式化后取模。", "ShardingChooseStrategyEditPlugin_14", "bos-cbs-plugin", new Object[0])), inline);
        model.setValue("strategydetail2", (ResManager.loadKDString("示例源表：t_gl_voucher", "ShardingChooseStrategyEditPlugin_5", "bos-cbs-plugin", new Object[0])), inline);
        model.setValue("strategydetail3", (ResManager.loadKDString("分表名：t_gl_voucher$0、t_gl_voucher$1、t_gl_voucher$2。", "ShardingChooseStrategyEditPlugin_15", "bos-cbs-plugin", new Object[0])), inline);
    }

    // 映射策略
    private void showMapStrategy(IDataModel model, int inline) {
        model.setValue("strategyval", (ResManager.loadKDString("映射策略", "ShardingChooseStrategyEditPlugin_26", "bos-cbs-plugin", new Object[0])), inline);
        // Every group offers this row, so for multiple fields it and the custom row are the only
        // choices.
        model.setValue("strategy", "MapStrategy", inline);
        model.setValue("strategydetail1", (ResManager.loadKDString("分片规则：值映射，把属性值(多属性则为组合值)的数据，映射到一个表中。", "ShardingChooseStrategyEditPlugin_27", "bos-cbs-plugin", new Object[0])), inline);
        model.setValue("strategydetail2", (ResManager.loadKDString("示例源表：t_gl_voucher", "ShardingChooseStrategyEditPlugin_5", "bos-cbs-plugin", new Object[0])), inline);
        model.setValue("strategydetail3", (ResManager.loadKDString("分表名：t_gl_voucher$0、t_gl_voucher$1、t_gl_voucher$2。", "ShardingChooseStrategyEditPlugin_15", "bos-cbs-plugin", new Object[0])), inline);
    }

    // 自定义策略
    private void showBaseCustomStrategy(IDataModel model, int inline) {
        model.setValue("strategyval", (ResManager.loadKDString("自定义策略", "ShardingChooseStrategyEditPlugin_23", "bos-cbs-plugin", new Object[0])), inline);
        // Unlike the other codes, this one is lowercase with an underscore, and any code
        // comparison must use this exact string.
        model.setValue("strategy", "custom_strategy", inline);
        model.setValue("strategydetail1", (ResManager.loadKDString("分片规则：自定义", "ShardingChooseStrategyEditPlugin_24", "bos-cbs-plugin", new Object[0])), inline);
        model.setValue("strategydetail2", (ResManager.loadKDString("示例源表：t_gl_voucher", "ShardingChooseStrategyEditPlugin_5", "bos-cbs-plugin", new Object[0])), inline);
        model.setValue("strategydetail3", (ResManager.loadKDString("分表名：t_gl_voucher$XXXX1、t_gl_voucher$XXXX2、t_gl_voucher$XXXX3...(XXXX表示自定义分片策略分片表后缀)。", "ShardingChooseStrategyEditPlugin_25", "bos-cbs-plugin", new Object[0])), inline);
    }

    // 哈希取模
    private void showHashModStrategy(IDataModel model, int inline) {
        model.setValue("strategyval", (ResManager.loadKDString("哈希取模", "ShardingChooseStrategyEditPlugin_21", "bos-cbs-plugin", new Object[0])), inline);
        // Offered in the pk group at index 1 and in the mod group at index 0.
        model.setValue("strategy", "HashModStrategy", inline);
        model.setValue("strategydetail1", (ResManager.loadKDString("分片规则：主键值哈希取模。", "ShardingChooseStrategyEditPlugin_22", "bos-cbs-plugin", new Object[0])), inline);
        model.setValue("strategydetail2", (ResManager.loadKDString("示例源表：t_gl_voucher", "ShardingChooseStrategyEditPlugin_5", "bos-cbs-plugin", new Object[0])), inline);
        model.setValue("strategydetail3", (ResManager.loadKDString("分表名：t_gl_voucher$0、t_gl_voucher$1、t_gl_voucher$2。", "ShardingChooseStrategyEditPlugin_15", "bos-cbs-plugin", new Object[0])), inline);
    }

    // 分布式ID时序策略
    private void showIDSequenceStrategy(IDataModel model, int inline) {
        model.setValue("strategyval", (ResManager.loadKDString("ID时序策略", "ShardingChooseStrategyEditPlugin_19", "bos-cbs-plugin", new Object[0])), inline);
        // Only the pk group offers this row, at index 0.
        model.setValue("strategy", "IDSequenceStrategy", inline);
        model.setValue("strategydetail1", (ResManager.loadKDString("分片规则：使用分布式ID生成的主键，值转化为时间。", "ShardingChooseStrategyEditPlugin_20", "bos-cbs-plugin", new Object[0])), inline);
        model.setValue("strategydetail2", (ResManager.loadKDString("示例源表：t_gl_voucher", "ShardingChooseStrategyEditPlugin_5", "bos-cbs-plugin", new Object[0])), inline);
        model.setValue("strategydetail3", (ResManager.loadKDString("分表名：t_gl_voucher$yyyy[MM][dd]、t_gl_voucher$yyyy[MM][dd]、t_gl_voucher$yyyy[MM][dd]。", "ShardingChooseStrategyEditPlugin_28", "bos-cbs-plugin", new Object[0])), inline);
    }
}
