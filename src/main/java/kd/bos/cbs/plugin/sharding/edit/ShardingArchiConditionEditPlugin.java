/*
 * Drives a dialog that edits one archive condition, which is either a year range (type "1") or an
 * earlier-than year (type "2"). Before binding, the opener's custom parameters fill the fields and
 * only the matching date field is shown. Changing the type switches that visibility again. On
 * confirm, the picked dates are cut to January 1 of their years and checked in turn: against a
 * year ceiling, against the other rows' conditions passed in by the opener, and, for ranges, for
 * end after start. Only then are the condition JSON and its description returned to the parent and
 * the dialog closed.
 */
package kd.bos.cbs.plugin.sharding.edit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.cbs.plugin.sharding.common.entity.ComboDate;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ShardingArchiConditionEditPlugin extends AbstractFormPlugin implements Const, Serializable {
    private static final Log logger = LogFactory.getLog(ShardingArchiConditionEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Without this registration, click is never called for the confirm button.
        this.addClickListeners(new String[]{"btnok"});

    }

    @Override
    public void beforeBindData(EventObject e) {
        IFormView view = this.getView();
        // Sets visibility from the model's current type before the passed-in condition is applied;
        // the call at the end repeats it once condifield has been set, so the shown date field
        // matches the loaded condition.
        this.initDatabaseCombo();
        String archifield = (String) view.getFormShowParameter().getCustomParam("archivefield");
        String condiDateJsonStr = (String) view.getFormShowParameter().getCustomParam("condiDate");
        this.getModel().setValue("archivefield", archifield);
        ComboDate condiDate = null;
        // A missing, empty or unparsable condiDate leaves condiDate null, so the dialog opens with
        // the model's defaults; a parse error is only logged.
        if (condiDateJsonStr != null && !StringUtils.isEmpty(condiDateJsonStr)) {
            try {
                condiDate = JSONObject.parseObject(condiDateJsonStr, ComboDate.class);
            } catch (Exception exception) {
                logger.error("ShardingArchiConditionEditPlugin beforeBindDate occured an error: " + exception.getMessage());
            }
        }
        if (condiDate != null) {
            String condiType = condiDate.getComboType();
            Date endDate = condiDate.getEndDate();
            //条件类型“1”为时间区间
            if ("1".equals(condiType)) {
                this.getModel().setValue("condifield", "1");
                Date startDate = condiDate.getStartDate();
                // Range bounds live in the date-range control's own model under start and end, not
                // in the form model, and buildComboDate reads them back from the same place.
                this.getView().getControl("daterangefield").getModel().setValue("start", startDate);
                this.getView().getControl("daterangefield").getModel().setValue("end", endDate);
                //条件类型“2”为早于某个时间
            } else if ("2".equals(condiType)) {
                this.getModel().setValue("condifield", "2");
                // An earlier-than condition keeps its single bound in endDate; any startDate is
                // ignored here.
                this.getModel().setValue("datefield", endDate);
            }
        }

        this.initDatabaseCombo();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        // Switching the type only changes which date field is visible; values already entered in
        // the other field are not cleared here.
        if ("condifield".equals(property)) {
            this.initDatabaseCombo();
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        // 点击确定按钮时，校验通过后将条件返回给父页面并关闭当前页面
        if (StringUtils.equals(source.getKey(), "btnok")) {
            String condifield = (String) this.getModel().getValue("condifield");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String from = ResManager.loadKDString("From", "ShardingConfigEditPlugin_34",
                    "bos-cbs-plugin", new Object[0]);
            String to = ResManager.loadKDString("to", "ShardingConfigEditPlugin_35",
                    "bos-cbs-plugin", new Object[0]);
            // buildComboDate returns null when a needed date is empty or the type is neither "1"
            // nor "2", and both cases show the same prompt to pick a year.
            ComboDate comboDate = this.buildComboDate();
            if (comboDate == null) {
                this.getView().showMessage(ResManager.loadKDString("请选择年份。",
                        "ShardingConfigEditPlugin_33", "bos-cbs-plugin", new Object[0]));
                return;
            }

            // Only the year of endDate is checked, since both condition types carry an end date.
            if (!checkMaxYear(comboDate)) {
                String msg = String.format(ResManager.loadKDString("所选年份不得大于%s",
                        "ShardingConfigEditPlugin_42", "bos-cbs-plugin", new Object[0]), maxYear());
                this.getView().showMessage(msg);
                return;
            }

            String lessthan = ResManager.loadKDString("Earlier than",
                    "ShardingConfigEditPlugin_52", "bos-cbs-plugin", new Object[0]);

            //与其他行的归档条件做重叠校验
            if ("1".equals(condifield) || "2".equals(condifield)) {
                // entryentity holds the parent's rows as passed in by the opener; a null or empty
                // list skips the overlap check entirely.
                JSONArray entryJsonArr = (JSONArray) this.getView().getFormShowParameter().getCustomParam("entryentity");
                if (entryJsonArr != null && !entryJsonArr.isEmpty()) {
                    List<JSONObject> entryEntityJsonObjects = entryJsonArr.toJavaList(JSONObject.class);
                    for (JSONObject jsonObject : entryEntityJsonObjects) {
                        //不是判断当前行则进行规则重叠判断
                        if (jsonObject.get("rangejudgecode") == null || jsonObject.get("rangejudgecode").equals(0)
                                || jsonObject.get("rangejudgecode").equals(this.getView().getFormShowParameter().getCustomParam("rangejudgecode"))) {
                            // Rows with no rangejudgecode, a code of 0, or the same code as this
                            // dialog's own rangejudgecode parameter are skipped, so the row being
                            // edited is not compared with itself.
                            continue;
                        }
                        String archiCondiJson = (String) jsonObject.get("archicondijson");
                        if (StringUtils.isEmpty(archiCondiJson)) {
                            // A row with no saved condition has nothing to overlap.
                            continue;
                        }
                        // ComboDate decides what counts as overlap; the first overlapping row
                        // stops the check, and its condition is shown in the message, formatted to
                        // the minute.
                        ComboDate otherDate = JSONObject.parseObject(archiCondiJson, ComboDate.class);
                        if (comboDate.overlaps(otherDate)) {
                            String formatComboDesc = "";
                            if ("1".equals(otherDate.getComboType())) {
                                String formattedStartDate = dateFormat.format(otherDate.getStartDate());
                                String formattedEndDate = dateFormat.format(otherDate.getEndDate());
                                formatComboDesc = String.format("%s %s %s %s", from, formattedStartDate, to, formattedEndDate);
                            } else if ("2".equals(otherDate.getComboType())) {
                                String formattedDate = dateFormat.format(otherDate.getEndDate());
                                formatComboDesc = String.format("%s %s", lessthan, formattedDate);
                            }
                            String tip = ResManager.loadKDString("与已存在的时间区间重叠：",
                                    "ShardingConfigEditPlugin_37", "bos-cbs-plugin", new Object[0]);
                            this.getView().showMessage(tip + formatComboDesc);
                            return;
                        }
                    }
                }
            }
            if ("1".equals(condifield)) {
                // This runs after the overlap loop, so an overlap message wins over this one.
                // Because buildComboDate moves both ends to January 1, a start and end picked in
                // the same year Y become two equal dates and are rejected; a range needs its end
                // year above its start year.
                if (!comboDate.getEndDate().after(comboDate.getStartDate())) {
                    String tip = ResManager.loadKDString("结束时间要大于开始时间。",
                            "ShardingConfigEditPlugin_38", "bos-cbs-plugin", new Object[0]);
                    this.getView().showTipNotification(tip, 2500);
                    return;
                }
            }

            // The parent gets only these two keys: condiDate, the ComboDate converted to a
            // JSONObject, and archicondidesc, its text from toDesc.
            Map<String, Object> map = new HashMap<>(2);
            JSONObject json = (JSONObject) JSONObject.toJSON(comboDate);
            map.put("condiDate", json);
            map.put("archicondidesc", comboDate.toDesc());
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    private ComboDate buildComboDate() {
        String condifield = (String) this.getModel().getValue("condifield");
        ComboDate comboDate = null;

        if ("1".equals(condifield)) {
            Date startDate = (Date) this.getView().getControl("daterangefield").getModel().getValue("start");
            Date endDate = (Date) this.getView().getControl("daterangefield").getModel().getValue("end");
            // 确保 startDate 和 endDate 不为 null
            if (startDate == null || endDate == null) {
                return null;
            }

            // Each picked date is read in the system default time zone and replaced by January 1,
            // 00:00 of its year. For example, a start in June of year Y and an end in March of Y+2
            // become Jan 1 Y and Jan 1 Y+2, so from here on only the years matter.
            LocalDateTime localDateTime = LocalDateTime.ofInstant(startDate.toInstant(), ZoneId.systemDefault());

            LocalDateTime newLocalDateTime = LocalDateTime.of(
                    localDateTime.getYear(),
                    Month.JANUARY,
                    1, 0, 0, 0, 0);

            Date newStartDate = Date.from(newLocalDateTime.atZone(ZoneId.systemDefault()).toInstant());

            localDateTime = LocalDateTime.ofInstant(endDate.toInstant(), ZoneId.systemDefault());

            newLocalDateTime = LocalDateTime.of(
                    localDateTime.getYear(),
                    Month.JANUARY,
                    1, 0, 0, 0, 0);

            Date newEndDate = Date.from(newLocalDateTime.atZone(ZoneId.systemDefault()).toInstant());

            comboDate = new ComboDate();
            comboDate.setComboType("1");
            comboDate.setStartDate(newStartDate);
            comboDate.setEndDate(newEndDate);


        } else if ("2".equals(condifield)) {
            Date date = (Date) this.getModel().getValue("datefield");
            // 确保 date 不为 null
            if (date == null) {
                return null;
            }

            // The earlier-than bound is cut the same way, so any day in year Y yields Jan 1 of Y.
            LocalDateTime localDateTime = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());

            LocalDateTime newLocalDateTime = LocalDateTime.of(
                    localDateTime.getYear(),
                    Month.JANUARY,
                    1, 0, 0, 0, 0);

            Date newDate = Date.from(newLocalDateTime.atZone(ZoneId.systemDefault()).toInstant());

            comboDate = new ComboDate();
            comboDate.setComboType("2");
            comboDate.setEndDate(newDate);
        }
        // Still null when condifield is empty or holds any value other than "1" or "2".
        return comboDate;
    }

    /**
     * 根据条件类型动态显示日期字段
     */
    private void initDatabaseCombo() {
        IDataModel model = this.getModel();
        String condifield = (String) model.getValue("condifield");
        // Both fields are hidden first, so an empty or unknown type leaves neither date field
        // visible.
        this.getView().setVisible(false, new String[]{"daterangefield"});
        this.getView().setVisible(false, new String[]{"datefield"});
        if (StringUtils.isNotEmpty(condifield)) {
            condifield = condifield.toLowerCase();
            if ("1".equals(condifield)) {
                this.getView().setVisible(true, new String[]{"daterangefield"});
                this.getView().setVisible(false, new String[]{"datefield"});

            } else if ("2".equals(condifield)) {
                this.getView().setVisible(false, new String[]{"daterangefield"});
                this.getView().setVisible(true, new String[]{"datefield"});
            }

        }
    }

    /**
     * True when the year of endDate is at most maxYear(); a range's start year is not checked
     * here, but it must already lie below the end year.
     */
    private boolean checkMaxYear(ComboDate comboDate) {
        int maxYear = maxYear();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(comboDate.getEndDate());
        int year = calendar.get(Calendar.YEAR);
        return year <= maxYear;
    }

    /**
     * The ceiling moves on July 1: before that day it is the previous year, and from then on it is
     * the current year. So in March of year Y the latest allowed year is Y-1, and in August of Y
     * it is Y.
     */
    private int maxYear() {
        LocalDate currentDate = LocalDate.now();
        LocalDate julyFirst = LocalDate.of(currentDate.getYear(), 7, 1);
        int maxYear;
        if (currentDate.isBefore(julyFirst)) {
            maxYear = LocalDate.now().getYear() - 1;
        } else {
            maxYear = LocalDate.now().getYear();
        }
        return maxYear;
    }
}
