/*
 * Backs the archive schedule edit form: it loads a stored sch_schedule record into the model when
 * a schplanid parameter is given, turns the repeat mode and the hour, weekday, month-day, month
 * and nth-weekday choices into a Quartz cron string kept in "plan", and writes a readable text
 * into txtdesc. When an existing record opens, adjustByRepeatMode and adjustByCron run the other
 * way and tick the check boxes from the stored cron. propertyChanged rebuilds the cron and the
 * description after each edit through genDesc and the repeatBy helpers, which all append to one
 * shared CronStruct. Saving through btnsave2 checks required fields, the number, the times, the
 * cron and duplicate jobs in that order. When opened with frombiz=true, a save also inserts an
 * sch_job and creates a plan through the schedule service, or on edit updates the schedule rows
 * with SQL.
 */
package kd.bos.cbs.plugin.archive.edit;

import com.alibaba.fastjson.JSON;
import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.field.CronField;
import com.cronutils.model.field.CronFieldName;
import com.cronutils.model.field.expression.On;
import com.cronutils.model.field.value.SpecialChar;
import com.cronutils.model.field.value.SpecialCharFieldValue;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.model.time.generator.FieldValueGeneratorFactory;
import com.cronutils.parser.CronParser;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.formplugin.CronStruct;
import kd.bos.schedule.zk.ZkConfig;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.xdb.exception.ExceptionUtil;

import org.quartz.TriggerUtils;
import org.quartz.impl.triggers.CronTriggerImpl;

/**
 * 归档调度编辑页面
 */
public class ArchiveSchEditPlugin extends AbstractFormPlugin implements ArchiveConstant {
    /**
     * Written to only in savePlanInfo, to log a plan whose cron does not split into six fields.
     */
    private final static Log logger = LogFactory.getLog(ArchiveSchEditPlugin.class);

    /**
     * Custom form parameter. When it holds the string "true", the form behaves as a dialog opened
     * by business code: the job field is hidden, a job and a plan are created on save, and the
     * saved data is returned to the parent, which then closes.
     */
    private final static String FROM_BIZ = "frombiz";


    /** 【按日/按周】*/
	private final static String COMBDORW = "combdorw";

    /**
     * Resource project passed to ResManager.loadKDString for the schedule-form texts this class
     * shares. The archive-specific texts use "bos-cbs-plugin" instead.
     */
    private final static String BOS_SCHEDULE_FORMPLUGIN = "bos-schedule-formplugin";

    private final static String NUMBER = "number";

    private final static String NAME = "name";

    private final static String TASKCLASSNAME = "taskclassname";

    private final static String ENTRYENTITY = "entryentity";

    private final static String MSG_NOTIFY_ENTITY = "msgnotifyentity";

    /**
     * Page-cache flag. afterBindData puts it before adjusting the form to a loaded record and
     * removes it again. While it is present, propertyChanged skips the nth/weekday combo handling,
     * and repeatByHour ticks hour boxes from the stored plan.
     */
    private final static String LOAD_DATA = "loadData";

    /** 第几个 **/
	private final static String COMNO= "comno";
    /**
     * Model field holding one of the mode codes defined below: n, mi, h, d, w, m, y or def.
     */
    private final static String REPEAT_MODE = "repeatmode";
    private final static String COM_WEEK= "comweek";
    /**
     * The nth and weekday combos used by the yearly mode. propertyChanged copies their values into
     * comno and comweek, which repeatByNoWeek reads.
     */
    private static final String COMNOBY_MONTH = "comnobymonth";
    private static final String COM_WEEKBY_MONTH = "comweekbymonth";
    private static final String TXTDESC = "txtdesc";


    /**
     * Suffix that addNumberSuffix makes sure every generated schedule number ends with.
     */
    private static final String SKDP = "_SKDP";

    /**
     * When true, switching the mode to custom (def) clears "plan". The bind handlers set it to
     * false so that a loaded custom cron survives. adjustByRepeatMode sets it back to true after
     * each pass through its custom branch.
     */
    private boolean callWithComboEdit = true;
    private static final String STARTTIME = "starttime";
    private static final String ENDTIME = "endtime";
    private static final String CYCLE_NUM = "cyclenum";
    private static final String SAVE_PLUGIN_13 = "SavePlugin_13";
    private static final String SAVE_PLUGIN_19 = "SavePlugin_19";
    private static final String CKHOUR = "ckhour_";
    /**
     * Hour check boxes are named ckhour_ plus the hour, zero-padded below 10. Hour 7 maps to
     * ckhour_07 and hour 15 maps to ckhour_15.
     */
    private static final String CKHOUR_0 = "ckhour_0";

    private static final String SAVE_PLUGIN_22 = "SavePlugin_22";

    /**
     * 按周的复选框
     */
    private static final String CKBY_WEEK = "ckbyweek";

    /**
     * 周Panel
     */
    private final static String FLEXPBY_WEEK = "flexpbyweek";

    private final static String FLEXP_HOUR = "flexphour";
    private final static String JOBNUMBER = "jobnumber";

    private static final String FLEXPDAYS = "flexpdays";

    /**
     * Second logger under a fixed category name. It receives cron parse errors, number-generation
     * errors and host lookup errors.
     */
    private static final Log log = LogFactory.getLog("kd.bos.schedule.formplugin.SavePlugin");


    /**
     * cron解析对象
     */
    private static final CronParser parser = new CronParser(
            CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));


    /**
     * Index i holds the box for month i+1. initMonthValue indexes it with the 0-based
     * Calendar.MONTH, and adjustByYearMode indexes it with month-1.
     */
    private static final String[] CKMONTH = new String[]{"ckjan", "ckfeb", "ckmar", "ckapr", "ckmay",
            "ckjun", "ckjul", "ckaug", "cksep", "ckoct", "cknov", "ckdec"};

    /**
     * Index day-1 holds the box for that day of the month, so day 31 maps to ckthirtyone.
     */
    private static final String[] CKDATE = new String[]{"ckone", "cktwo", "ckthree", "ckfour",
            "ckfive", "cksix", "ckseven", "ckeight", "cknine", "ckten", "ckeleven", "cktwelve",
            "ckthirteen", "ckfourteen", "ckfifteen", "cksixteen", "ckseventeen", "ckeighteen",
            "cknineteen", "cktwenty", "cktwentyone", "cktwentytwo", "cktwentythree",
            "cktwentyfour", "cktwentyfive", "cktwentysix", "cktwentyseven", "cktwentyeight",
            "cktwentynine", "ckthirty", "ckthirtyone"};

    /**
     * 复选框-星期
     */
    private static final String[] CKWEEK = new String[]{"cksun", "ckmon", "cktues", "ckwed",
            "ckthur", "ckfri", "cksat"};


    /**
     * Pattern used both for the start time in descriptions and for getNextExeTime output.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 执行按钮
     */
    private final static String BTNEXECUTE = "btnexecute";

    /**
     * 检测任务按钮
     */
    private final static String BTN_DETECT_TASK = "btndetecttask";

    /**
     * def
     */
    private final static String DEFINE = "def";

    /**
     * n
     */
    private final static String NOREPEAT = "n";

    /**
     * y
     */
    private final static String YEAR = "y";

    /**
     * m
     */
    private final static String MONTH = "m";

    /**
     * w
     */
    private final static String WEEK = "w";

    /**
     * d
     */
    private final static String DAY = "d";

    /**
     * h
     */
    private final static String HOUR = "h";

    /**
     * mi
     */
    private final static String MINUTE = "mi";

    /**
     * 启用状态
     */
    private final static String STATUS_ENABLE = "1";

    /**
     * Number of upcoming fire times requested from ScheduleServiceHelper.genPlanDesc when a
     * description is built.
     */
    private static final int GEN_DESC_TIME_NUM = 10;


    /**
     * Registers the toolbar listener and a tab listener. Choosing the week tab writes "w" into
     * combdorw; any other tab writes "d". That value change leads propertyChanged into
     * adjustByDayOrWeek, which clears the choices of the side that was left.
     */
    @Override
    public void initialize() {
        super.initialize();
        final Toolbar tb = this.getView().<Toolbar>getControl("toolbarap");
        tb.addItemClickListener(this);
        Tab tab = this.getControl("tabap");
        // The listener only writes the mode value. Clearing the other side's boxes happens in
        // adjustByDayOrWeek.
        tab.addTabSelectListener(tabselectevent -> {
            String key = tabselectevent.getTabKey();
            if ("tabweekpage".equals(key)) {
                getModel().setValue(COMBDORW, "w");
            } else {
                getModel().setValue(COMBDORW, "d");
            }
        });
    }

    /**
     * Copies a stored schedule into the model field by field when the caller passes a schplanid.
     * Without that parameter, the model keeps whatever the form created.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The id of the schedule to edit comes from the show parameter, not from the model.
        String scheduleId = (String) this.getView().getFormShowParameter().getCustomParam("schplanid");
        if (!StringUtils.isEmpty(scheduleId)) {
            QFilter filter = new QFilter("id", "=", scheduleId);
            String selectFields = "id,number,name,job,starttime,endtime,plan," +
                    "repeatmode,cyclenum,txthost,txtdesc,status,creator,createtime,modifier,modifytime";
            // Only the listed columns are loaded, and each is copied to the model field of the
            // same name, with id also copied into schplanid.
            DynamicObject scheScheduleInfo = BusinessDataServiceHelper.loadSingle("sch_schedule", selectFields,
                    new QFilter[]{filter});
            this.getModel().setValue("id", scheScheduleInfo.get("id"));
            this.getModel().setValue("schplanid", scheScheduleInfo.get("id"));
            this.getModel().setValue(NUMBER, scheScheduleInfo.get("number"));
            this.getModel().setValue(NAME, scheScheduleInfo.get("name").toString());
            this.getModel().setValue("job", scheScheduleInfo.get("job"));
            this.getModel().setValue(STARTTIME, scheScheduleInfo.get(STARTTIME));
            this.getModel().setValue(ENDTIME, scheScheduleInfo.get(ENDTIME));
            //假设为编辑态
            callWithComboEdit = false;
            // callWithComboEdit is cleared just before repeatmode is set. If that change reaches
            // adjustByRepeatMode in custom mode, the plan is not blanked. That branch then sets
            // the flag back to true.
            this.getModel().setValue(REPEAT_MODE, scheScheduleInfo.get(REPEAT_MODE));
            this.getModel().setValue(CYCLE_NUM, scheScheduleInfo.get(CYCLE_NUM));
            this.getModel().setValue("txthost", scheScheduleInfo.get("txthost"));
            this.getModel().setValue(TXTDESC, scheScheduleInfo.get(TXTDESC));
            this.getModel().setValue("status", scheScheduleInfo.get("status"));
            this.getModel().setValue("creator", scheScheduleInfo.get("creator"));
            this.getModel().setValue("createtime", scheScheduleInfo.get("createtime"));
            this.getModel().setValue("modifier", scheScheduleInfo.get("modifier"));
            this.getModel().setValue("modifytime", scheScheduleInfo.get("modifytime"));
            // The plan is set last, after the repeat mode, so the stored cron is the value left in
            // the model whatever the earlier mode change did.
            this.getModel().setValue("plan",scheScheduleInfo.get("plan"));
        }
    }


    /**
     * For any status other than ADDNEW, lays the form out for the stored mode, fills the first job
     * row, ticks the boxes from the cron and rebuilds the description. The execute and detect
     * buttons are shown only in that case, and only when not opened from business code.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Both action buttons start hidden. They are shown again only in the non-new branch below,
        // and are hidden once more at the end when frombiz is "true".
        this.getView().setVisible(Boolean.FALSE, new String[]{BTNEXECUTE});
        this.getView().setVisible(Boolean.FALSE, new String[]{BTN_DETECT_TASK});
        // An existing record arrives here. Its job is fixed, so the header job field is hidden,
        // and callWithComboEdit is cleared so that a custom cron is kept.
        if (status != OperationStatus.ADDNEW) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"job"});
            callWithComboEdit = false;
            // Sets panel visibility and the cycle range for the stored mode. The record is not
            // new, so the init*Value helpers tick nothing here.
            adjustByRepeatMode();
            String fromBiz = (String) this.getView().getFormShowParameter().getCustomParam(FROM_BIZ);
            if (fromBiz != null && fromBiz.equals("true")) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"btnconfirm"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap10"});
            }
            DynamicObjectCollection docs = this.getModel().getEntryEntity(ENTRYENTITY);
            //有调度作业时确保明细中存在对应的作业行
            if (getModel().getValue("job") != null) {
                if (docs.isEmpty()) {
                    this.getModel().batchCreateNewEntryRow(ENTRYENTITY, 1);
                }
                // 明细作业为空时用调度作业填充
                if (StringUtils.isBlank(this.getModel().getEntryEntity(ENTRYENTITY).get(0).get(JOBNUMBER))) {
                    // The first detail row is filled with the header job when its job number is
                    // empty. The write is wrapped in beginInit/endInit and then pushed to the
                    // client with updateView.
                    this.getModel().beginInit();
                    this.getModel().setValue(JOBNUMBER, this.getModel().getValue("job"), 0);
                    this.getModel().endInit();
                    this.getView().updateView(ENTRYENTITY, 0);
                }
            }
            // Set before the tab switch and the mode checks below, so the combo handlers in
            // propertyChanged stay quiet while the stored values are applied.
            getPageCache().put(LOAD_DATA, "true");
            Tab tab = this.getControl("tabap");
            // A stored "w" in combdorw means the monthly mode uses the nth-weekday page, so that
            // tab is activated to match.
            Object combdorw = this.getModel().getValue(COMBDORW);
            if (combdorw != null && WEEK.equals(combdorw.toString())) {
                tab.activeTab("tabweekpage");
            }
            //小时字段带步长的cron表达式，非按小时模式时自动切换为自定义
            Object repeatmode = this.getModel().getValue(REPEAT_MODE);
            // A stepped hour field such as 0/2 in "0 0 0/2 * * ?" cannot be shown as hour check
            // boxes. Outside the hourly mode, the mode is therefore switched to custom. The local
            // repeatmode still holds the value read before this switch.
            String cron = (String) this.getModel().getValue("plan");
            String[] cronTemp = cron.split(" ");
            // The hour is the third field of a Quartz cron (seconds, minutes, hours, ...), so at
            // least three fields are needed before index 2 is read.
            if (cronTemp.length > 2) {
                String hourTemp = cronTemp[2];
                if (hourTemp.contains("/")) {
                    if (!HOUR.equals(repeatmode)) {
                        this.getModel().beginInit();
                        this.getModel().setValue(REPEAT_MODE, DEFINE);
                        this.getModel().endInit();
                        this.getView().updateView(REPEAT_MODE);
                    }
                }
            }
            // In custom mode the description comes from the cron itself via genDefDesc, and
            // nothing is ticked from the cron.
            if (DEFINE.equals(repeatmode.toString())) {
                getPageCache().remove(LOAD_DATA);
                String txtDesc = genDefDesc(repeatmode.toString());
                //根据cron表达式生成描述
                this.getModel().setValue(TXTDESC, txtDesc);
                this.getView().setVisible(Boolean.TRUE, new String[]{BTNEXECUTE});
                this.getView().setVisible(Boolean.TRUE, new String[]{BTN_DETECT_TASK});
                return;
            } else {
                // The flag is removed before adjustByCron so that the boxes it ticks are taken as
                // the current selection when genDesc runs.
                getPageCache().remove(LOAD_DATA);
                adjustByCron();
                //afterBindData场景下，调整模式会调整cron表达式
                String cronFromDB = (String) getModel().getValue("plan");
                // genDesc(false) builds the text without writing "plan". The plan value read
                // before and after it is compared on the next lines.
                String txtDesc = genDesc(false, GEN_DESC_TIME_NUM);
                this.getModel().beginInit();
                this.getModel().setValue(TXTDESC, txtDesc);
                this.getModel().endInit();
                this.getView().updateView(TXTDESC);
                String cronFromConfiguration = (String) getModel().getValue("plan");
                // If the plan changed while the description was being built, the stored cron no
                // longer matches the choices on screen, and the user is asked to save.
                if (!StringUtils.equals(cronFromDB, cronFromConfiguration)) {
                    getView().showTipNotification(ResManager.loadKDString("cron表达式与计划时间不一致，请保存更新数据。",
                            "SavePlugin_123", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                }
                this.getView().setVisible(Boolean.TRUE, new String[]{BTNEXECUTE});
                this.getView().setVisible(Boolean.TRUE, new String[]{BTN_DETECT_TASK});
            }
        }
        // Runs for every status. Business callers never see the execute or detect buttons.
        String fromBiz = (String) this.getView().getFormShowParameter().getCustomParam(FROM_BIZ);
        if (StringUtils.equals(fromBiz, "true")) {
            this.getView().setVisible(false, new String[]{BTNEXECUTE, BTN_DETECT_TASK});
        }
    }

    /**
     * Handles two operations. btnsave2 validates, creates or updates the schedule artefacts, and
     * normalises fields before the save. deleteentryjob clears the header job. Setting args.cancel
     * stops the save.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object obj = args.getSource();
        if (obj instanceof AbstractOperate) {
            AbstractOperate oper = (AbstractOperate) args.getSource();
            // Operation key compared with equals on the key string, so a null key from
            // getOperateKey would throw here.
            if (oper.getOperateKey().equals("btnsave2")) {

                String fromBiz = (String) this.getView().getFormShowParameter().getCustomParam(FROM_BIZ);
                boolean isfromBiz = "true".equals(fromBiz);
                // Only callers not from business code are blocked from saving a schedule whose
                // status is the enabled value "1".
                if (!isfromBiz) {
                    String scheduleStatus = (String) this.getModel().getValue("status");
                    if (StringUtils.equals(scheduleStatus, STATUS_ENABLE)) {
                        getView().showErrorNotification(ResManager.loadKDString("保存失败，当前计划为启用状态，请禁用后再修改。",
                                "SavePlugin_132", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                        args.cancel = true;
                        return;
                    }
                }

                OperationStatus status = this.getView().getFormShowParameter().getStatus();
                // checkData shows its own message, so the save is just cancelled here.
                if (!checkData(isfromBiz)) {
                    args.cancel = true;
                    return;
                }
                // New business schedule: the job is inserted first because savePlanInfo needs its
                // number and id. The returned plan id and the job id are then written back into
                // the form.
                if (isfromBiz && status == OperationStatus.ADDNEW) {
                    //作业
                    DynamicObject jobInfo = saveJobInfo();
                    // Creates the plan through the schedule service and returns its id, which is
                    // stored in schplanid.
                    String planId = savePlanInfo(jobInfo);
                    this.getModel().setValue("job", jobInfo.getPkValue());
                    this.getModel().setValue("schplanid", planId);
                    // With exactly one detail row and no job in it, that row takes the newly
                    // inserted job.
                    if (this.getModel().getEntryRowCount(ENTRYENTITY) == 1) {
                        if (StringUtils.isBlank(this.getModel().getEntryEntity(ENTRYENTITY).get(0).get(JOBNUMBER))) {
                            this.getModel().setValue(JOBNUMBER, jobInfo.getPkValue(), 0);
                        }
                    }
                    //计划
                    DynamicObject schInfo = this.getModel().getDataEntity();
                    // A fresh Uuid16 id is assigned to the form entity. Because of it, the
                    // number-uniqueness check below is skipped on this path.
                    schInfo.set("id", Uuid16.create().toString());
                    this.getModel().updateCache();
                } else if (isfromBiz && status == OperationStatus.EDIT) {
                    updatePlanInfo();
                }
                //判断编码唯一性
                Object id = this.getModel().getValue("id");
                // A blank id means a new record, so the number must not already exist in
                // sch_schedule. A duplicate cancels the save.
                if (StringUtils.isBlank(id)) {
                    Object number = this.getModel().getValue(NUMBER);
                    QFilter q1 = new QFilter(NUMBER, "=", number);
                    QFilter[] filters = new QFilter[]{q1};
                    boolean exists = QueryServiceHelper.exists("sch_schedule", filters);
                    if (exists) {
                        this.getView().showErrorNotification(ResManager.loadKDString("\"编码\"已经存在。",
                                "SavePlugin_107", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                        args.cancel = true;
                        return;
                    }
                }

                // Resolves the job of the first detail row, or the header job when the row has
                // none, by its number from the sch_job cache. The last value returned is then
                // written into the header job field, both as the object and as its reference id.
                if (this.getModel().getEntryEntity(ENTRYENTITY).size() > 0) {
                    DynamicObject jobnumber = (DynamicObject) this.getModel().getEntryEntity(ENTRYENTITY).get(0).get(JOBNUMBER);
                    String number;
                    if (jobnumber == null) {
                        DynamicObject jobDynamicObject = (DynamicObject) this.getModel().getValue("job");
                        number = String.valueOf(jobDynamicObject.get(NUMBER));
                    } else {
                        number = String.valueOf(((DynamicObject) this.getModel().getEntryEntity(ENTRYENTITY).get(0).get(JOBNUMBER)).get(NUMBER));
                    }
                    QFilter numberQ = new QFilter(NUMBER, "=", number);
                    Map<Object, DynamicObject> jobTemp = BusinessDataServiceHelper.loadFromCache("sch_job",
                            new QFilter[]{numberQ});
                    // Starts as an empty object. If the cache returns nothing, this empty object
                    // is what gets assigned below.
                    DynamicObject dynamicObjectTemp = new DynamicObject();
                    for (DynamicObject dynamicObject : jobTemp.values()) {
                        dynamicObjectTemp = dynamicObject;
                    }
                    DynamicObject billObj = this.getModel().getDataEntity();
                    MainEntityType mainType = this.getModel().getDataEntityType();
                    BasedataProp basedataProp = (BasedataProp) mainType.findProperty("job");
                    // Both the basedata value and its reference-id property are set, so the stored
                    // id follows the chosen job.
                    basedataProp.setValue(billObj, dynamicObjectTemp);
                    basedataProp.getRefIdProp().setValue(billObj, dynamicObjectTemp.getPkValue());
                }

                // Any status other than the string "0", including null, is saved as 1.
                if (!"0".equals(this.getModel().getValue("status"))) {
                    this.getModel().setValue("status", 1);
                }
                Object descObj = getModel().getValue(TXTDESC);
                if (descObj != null) {
                    String desc = (String) descObj;
                    // The description is cut to its first 300 characters, so a 350-character text
                    // loses its last 50.
                    if (desc.length() > 300) {
                        desc = desc.substring(0, 300);
                        getModel().setValue(TXTDESC, desc);
                    }
                }
                // 通知明细为空时将通知字段置空
                DynamicObjectCollection msgNotifyEntity = getModel().getEntryEntity(MSG_NOTIFY_ENTITY);
                // Without notification rows, every notification flag, type, content and receiver
                // is reset, so no stale settings are saved.
                if (CollectionUtils.isEmpty(msgNotifyEntity)) {
                    getModel().setValue("sfailnotify", false);
                    getModel().setValue("ssuccessnotify", false);
                    getModel().setValue("stimeout", false);
                    getModel().setValue("saborted", false);
                    getModel().setValue("snotifytype", "");
                    getModel().setValue("smsgcontent", "");
                    getModel().setValue("msgreceiver", null);
                }

            } else if (oper.getOperateKey().equals("deleteentryjob")) {
                // Removing the job row also clears the header job, so checkBlank then requires the
                // detail rows.
                this.getModel().setValue("job", null);
            }
        }

    }

    /**
     * For new records only, fills the defaults: host address and start time. A business caller
     * also supplies name, number, task class and parameters; other callers may supply an app id.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status == OperationStatus.ADDNEW) {
            // The start time defaults to the moment the form is created. getStartTime and the
            // init*Value helpers use it to tick the first hour, day, month and weekday.
            this.getModel().setValue("txthost", getHostIpAddress());
            this.getModel().setValue(STARTTIME, new Date());

            String fromBiz = (String) this.getView().getFormShowParameter().getCustomParam(FROM_BIZ);

            if (fromBiz != null && fromBiz.equals("true")) {
                String scheduleName = (String) this.getView().getFormShowParameter().getCustomParam("schedulename");
                scheduleName = StringUtils.isNotBlank(scheduleName) ? scheduleName
                        : ResManager.loadKDString("后台自动创建计划", "SavePlugin_7",
                        BOS_SCHEDULE_FORMPLUGIN, new Object[0]);
                String number = (String) this.getView().getFormShowParameter().getCustomParam("tasknumber");
                // Without a tasknumber, the number is "SP" followed by a random double in the
                // range 0 to 10000 written as text, so it carries a decimal fraction.
                number = StringUtils.isNotBlank(number) ? number : "SP" + (new SecureRandom()).nextDouble() * 10000.0D;
                this.getModel().setValue(NAME, scheduleName);
                this.getModel().setValue(NUMBER, number);

                String className = (String) this.getView().getFormShowParameter().getCustomParam(TASKCLASSNAME);
                // The class is instantiated only to check that it implements Task. A mismatch
                // shows a message but does not stop the form.
                final Object taskInstance = TypesContainer.createInstance(className);
                if (!(taskInstance instanceof Task)) {
                    this.getView().showMessage(String.format(ResManager.loadKDString("类名%s没有实现接口kd.bos.schedule.api.Task。",
                            "SavePlugin_8", BOS_SCHEDULE_FORMPLUGIN, new Object[0]), className));
                }
                // The JSON is parsed only to report bad parameters. saveJobInfo parses it again
                // when the job is built.
                String parmasStr = (String) this.getView().getFormShowParameter().getCustomParam("paramjsonstr");
                if (parmasStr != null) {
                    try {
                        JSON.parseObject(parmasStr, Map.class);
                    } catch (Throwable t) {
                        this.getView().showMessage(ResManager.loadKDString("作业参数错误。",
                                "SavePlugin_1", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                        log.error("Schedule***save schedule error", t);
                    }
                }
                // Business callers pick no job themselves: the job field and flexpanelap10 are
                // hidden and the confirm button is shown.
                this.getView().setVisible(Boolean.FALSE, new String[]{"job"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"btnconfirm"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap10"});
            } else {
                // The app field is set by number from the appId parameter, so an unknown number
                // leaves it unresolved.
                String appId = (String) this.getView().getFormShowParameter().getCustomParam("appId");
                if (StringUtils.isNotBlank(appId)) {
                    this.getModel().setItemValueByNumber("app", appId, 0);
                }
            }
        }
    }

    /**
     * After a successful btnsave2, returns the data to a business parent and closes, shows the
     * action buttons once the record has a primary key, and rebuilds the description.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Some operations end without a result object, and there is nothing to react to then.
        if (operationResult == null) {
            return;
        }
        if (operationResult.isSuccess() && afterDoOperationEventArgs.getObjectId().equals("btnsave2")) {
            DynamicObject dynObject = this.getView().getModel().getDataEntity();
            String fromBiz = (String) this.getView().getFormShowParameter().getCustomParam(FROM_BIZ);
            // For business callers the saved entity goes back to the parent and the view is
            // closed. The lines below still run afterwards.
            if ("true".equals(fromBiz)) {
                getView().returnDataToParent(dynObject);
                getView().close();
            }
            // The action buttons need a saved record, which is known by its primary key.
            if (dynObject.getPkValue() != null) {
                this.getView().setVisible(Boolean.TRUE, new String[]{BTNEXECUTE});
                this.getView().setVisible(Boolean.TRUE, new String[]{BTN_DETECT_TASK});
            }

            // The description is rebuilt with genDesc(false) so the saved plan is not rewritten,
            // or by genDefDesc in custom mode.
            String repeatMode = (String) this.getModel().getValue(REPEAT_MODE);
            if (DEFINE.equals(repeatMode)) {
                setModelValue(TXTDESC, genDefDesc(repeatMode));
            } else {
                String txtDesc = genDesc(false, GEN_DESC_TIME_NUM);
                setModelValue(TXTDESC, txtDesc);
            }
        }
    }

    /**
     * Reacts to each field edit. It syncs the nth/weekday combos into comno and comweek, rebuilds
     * the description when plan changes, relays out panels on a mode or page change, and toggles
     * the monthly combos. Finally it rebuilds the cron and description through genDesc(true), or
     * through genDefDesc when the mode was just set to custom.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {


        IDataEntityProperty property = e.getProperty();
        String name = property.getName();

        // Matches comnobyweek, comweekbyweek, comnobymonth and comweekbymonth, but only outside
        // the LOAD_DATA window.
        boolean comboChanged = (name.startsWith("comnoby") || name.startsWith("comweekby"))
                && getPageCache().get(LOAD_DATA) == null;
        if (comboChanged) {
            if (name.startsWith("comweekby")) {
                String week = getComnoOrWeekValue(name);
                String no = getComnoOrWeekValue(COMNO);
                // "L" (last) combined with weekday "8" (natural day) is refused. The edited combo
                // is cleared and handling stops.
                if (StringUtils.equals(no, "L") && StringUtils.equals(week, "8")) {
                    this.getView().showTipNotification
                            (ResManager.loadKDString("不支持设置最后一个自然日。",
                                    "SavePlugin_131", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    setModelValue(name, "");
                    return;
                }
            }

            if (name.startsWith("comnoby")) {
                String week = getComnoOrWeekValue(COM_WEEK);
                String no = getComnoOrWeekValue(name);
                if (StringUtils.equals(no, "L") && StringUtils.equals(week, "8")) {
                    this.getView().showTipNotification
                            (ResManager.loadKDString("不支持设置最后一个自然日。",
                                    "SavePlugin_131", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    setModelValue(name, "");
                    return;
                }
            }


            this.getModel().beginInit();
            // name.replace maps either combo of a pair onto its partner. For comweekbyweek, comno
            // gets comnobyweek and comweek gets comweekbyweek. For comnobymonth, comno gets
            // comnobymonth and comweek gets comweekbymonth.
            this.getModel().setValue(COMNO, this.getModel().getValue(name.replace("comweek", "comno")));
            this.getModel().setValue(COM_WEEK, this.getModel().getValue(name.replace("comno", "comweek")));
            this.getModel().endInit();
            Object commo = this.getModel().getValue(COMNO);
            Object comweek = this.getModel().getValue(COM_WEEK);
            // For the monthly combos, ckbyweek is ticked only when both the nth and the weekday
            // are filled. repeatByMonthly then uses repeatByNoWeek.
            if (name.endsWith("bymonth")) {
                if (commo == null || comweek == null || StringUtils.isBlank(commo.toString()) || StringUtils.isBlank(comweek.toString())) {
                    setModelValue(CKBY_WEEK, Boolean.FALSE);
                } else {
                    setModelValue(CKBY_WEEK, Boolean.TRUE);
                }
            }
        }

        // A plan edit only refreshes the text. Passing "plan" makes genDefDesc validate the cron
        // silently; in other modes DEFINE is passed.
        if (name.equals("plan")) {
            String repeatmode = (String) this.getView().getModel().getValue(REPEAT_MODE);
            if (DEFINE.equalsIgnoreCase(repeatmode)) {
                setModelValue(TXTDESC, genDefDesc(name));
            } else {
                setModelValue(TXTDESC, genDefDesc(DEFINE));
            }
            return;
        }

        // Every path below ends by writing txtdesc, so a change to the description itself is
        // ignored here.
        if (property.getName().equals(TXTDESC)) {
            return;
        }
        // Stays "" unless repeatmode itself changed. A later edit while in custom mode therefore
        // goes through genDesc(true), whose custom path keeps the typed plan.
        String repeatMode = "";

        // A mode change relays out the panels first, so genDesc reads the defaults and ticks that
        // adjustByRepeatMode sets.
        if (name.equals(REPEAT_MODE)) {
            adjustByRepeatMode();
            repeatMode = (String) this.getModel().getValue(name);
        } else if (name.equals(COMBDORW)) {
            adjustByDayOrWeek();
        }
        boolean isMonth = false;
        // Only a change to one of the twelve month boxes leads to the visibility check below.
        for (String propMonth : CKMONTH) {
            if (name.equals(propMonth)) {
                isMonth = true;
                break;
            }
        }

        // The yearly nth/weekday combos are visible only while at least one month box is ticked.
        if (isMonth) {
            boolean changeMonth = false;
            for (String month : CKMONTH) {
                boolean b = Boolean.parseBoolean(this.getModel().getValue(month).toString());
                if (b) {
                    changeMonth = true;
                    break;
                }
            }
            this.getView().setVisible(changeMonth, new String[]{COMNOBY_MONTH});
            this.getView().setVisible(changeMonth, new String[]{COM_WEEKBY_MONTH});
        }
        String txtDesc;
        // repeatMode is "def" only when the mode just changed to custom; then the description
        // comes from the cron typed by the user.
        if (repeatMode.equals(DEFINE)) {
            txtDesc = genDefDesc(repeatMode);
        } else {
            txtDesc = genDesc(true, GEN_DESC_TIME_NUM);
        }
        setModelValue(TXTDESC, txtDesc);

    }

    /**
     * Closing never asks about unsaved changes. Callers not from business code receive
     * isNeedRefresh=false as return data.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the unsaved-data prompt for every close of this form.
        e.setCheckDataChange(false);
        String fromBiz = (String) this.getView().getFormShowParameter().getCustomParam(FROM_BIZ);
        if (fromBiz != null && fromBiz.equals("true")) {
            return;
        }
        // Business callers skip this map: afterDoOperation already returned the saved entity to
        // them.
        Map<String, String> returnData = new HashMap<>();
        returnData.put("isNeedRefresh", "false");
        this.getView().returnDataToParent(returnData);
    }

    /**
     * 更新计划信息
     */
    private void updatePlanInfo() {
        // 编辑调度的时候更新计划的启动和失效时间、cron表达式、更新时间和描述信息
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The name is read with toString, so a null name throws before any update runs.
        String name = dataEntity.get(NAME).toString();
        Date startTime = (Date) dataEntity.get(STARTTIME);
        Date endtime = (Date) dataEntity.get(ENDTIME);
        Date modifytime = new Date();
        String plan = (String) dataEntity.get("plan");
        String repeatmode = (String) dataEntity.get(REPEAT_MODE);
        Integer cyclenum = (Integer) dataEntity.get(CYCLE_NUM);
        // The target row comes from the schplanid show parameter, not from the model id.
        String schId = (String) this.getView().getFormShowParameter().getCustomParam("schplanid");
        String eventNoRepetition = ResManager.loadKDString("事件不重复", "ArchiveSchEditPlugin_0", "bos-cbs-plugin");
        String eventCustom = ResManager.loadKDString("事件自定义", "ArchiveSchEditPlugin_1", "bos-cbs-plugin");
        // The stored description is one of two fixed texts: the no-repeat text when plan is empty,
        // the custom text otherwise.
        String desc = StringUtils.isEmpty(plan) ? eventNoRepetition : eventCustom;
        // Updates the schedule row with bound parameters on the "sys" route, bypassing the ORM
        // save of this form.
        String sql = "update t_sch_schedule set fstarttime=?, fendtime=?, fplan=?, fcyclenum=?, fmodifytime=?, fdesc=?, frepeatmode=?" +
                " where fid =?";
        Object[] fields = new Object[]{startTime, endtime, plan, cyclenum, modifytime, desc, repeatmode, schId};
        DB.execute(DBRoute.of("sys"), sql, fields);

        // The name lives in t_sch_schedule_l. Every row there with this fid gets the same name.
        String lansql = "update t_sch_schedule_l set fname=? where fid =?";
        Object[] lanfields = new Object[]{name, schId};
        DB.execute(DBRoute.of("sys"), lansql, lanfields);
    }


    /**
     * 调用底座接口保存一个作业计划
     *
     * @param jobInfo jobInfo
     * @return String
     */
    private String savePlanInfo(DynamicObject jobInfo) {
        //保存计划需要的信息
        String jobNumber = (String) jobInfo.get(NUMBER);
        // The plan takes its number from the job just inserted and is linked to it by the job id.
        String jobId = (String) jobInfo.get("id");
        PlanInfo planInfo = new PlanInfo();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Every plan created here gets the same fixed resource name and is enabled. The repeat
        // mode goes through getRepeatMode, which throws on an unknown code.
        planInfo.setName(ResManager.loadKDString("归档调度创建计划", "ArchiveScheduleUtils_0",
                "bos-cbs-plugin", new Object[0]));
        planInfo.setNumber(jobNumber);
        planInfo.setJobId(jobId);
        //默认启用
        planInfo.setEnable(true);
        //重复频率 必须有
        planInfo.setRepeatMode(getRepeatMode((String) getModel().getValue(REPEAT_MODE)));
        //重复周期，直接取数值
        planInfo.setPeriod((Integer) dataEntity.get(CYCLE_NUM));
        // 开始时间
        Calendar starttime = Calendar.getInstance();
        // Start and end are cast to Date and wrapped in Calendars. checkBlank has already required
        // both before this runs.
        starttime.setTime((Date) dataEntity.get(STARTTIME));
        // 结束时间
        Calendar endtime = Calendar.getInstance();
        endtime.setTime((Date) dataEntity.get(ENDTIME));
        planInfo.setStartTime(starttime);
        planInfo.setEndTime(endtime);
        // cron
        planInfo.setCronExpression((String) dataEntity.get("plan"));
        // A six-field cron is split on whitespace. "0 30 8 ? * 2,4" yields day "?", month "*" and
        // weekday "2,4", so the months and weekdays expressions are set and the day expression is
        // skipped.
        String[] fields = ((String) dataEntity.get("plan")).split("\\s+");
        if (fields.length == 6) {
            String dayExp = fields[3];
            String monthExp = fields[4];
            String weekExp = fields[5];

            // "?" means no value in Quartz, so such fields are left unset on the plan.
            if (StringUtils.isNotEmpty(dayExp) && !"?".equals(dayExp)) {
                planInfo.setDaysExp(dayExp);
            }
            if (StringUtils.isNotEmpty(monthExp) && !"?".equals(monthExp)) {
                planInfo.setMonthsExp(monthExp);
            }
            if (StringUtils.isNotEmpty(weekExp) && !"?".equals(weekExp)) {
                planInfo.setWeekdaysExp(weekExp);
            }
        } else {
            // Any other field count, such as a seven-field cron with a year, is only logged. The
            // full cron has already been set above.
            logger.info("fields size: " + fields.length);
        }
        // Returns the id of the created plan, which beforeDoOperation stores in schplanid.
        return ScheduleServiceHelper.createPlan(planInfo);
    }

    /**
     * 保存作业信息
     *
     * @return 作业对象
     */
    private DynamicObject saveJobInfo() {
        //构建信息生成sch_job
        ORM orm = ORM.create();
        // Builds a BIZ-type sch_job from the show parameters and inserts it directly with the ORM,
        // before the form itself is saved.
        DynamicObjectType dotJob = EntityMetadataCache.getDataEntityType("sch_job");
        DynamicObject jobInfo = new DynamicObject(dotJob);
        // 添加后台自动创建的作业
        jobInfo.set("id", Uuid16.create().toString());
        // The job name comes from jobname, else taskname, else a fixed resource text.
        String jobName = (String) this.getView().getFormShowParameter().getCustomParam("jobname");
        if (StringUtils.isBlank(jobName)) {
            jobName = (String) this.getView().getFormShowParameter().getCustomParam("taskname");
        }
        jobName = StringUtils.isNotBlank(jobName) ? jobName
                : ResManager.loadKDString("后台自动创建作业", "SavePlugin_0", BOS_SCHEDULE_FORMPLUGIN, new Object[0]);
        jobInfo.set(NAME, jobName);
        // The number has already been suffixed by generateNumber during checkData. If it is blank,
        // "JOB" plus a random double is used.
        String number = (String) this.getView().getModel().getDataEntity().get(NUMBER);
        jobInfo.set(NUMBER, StringUtils.isNotBlank(number) ? number : "JOB" + ((new SecureRandom()).nextDouble()) * 10000.0D);
        jobInfo.set("jobtype", "BIZ");
        // The job's classname comes from the taskclassname parameter, while its taskclassname
        // field gets the taskdefineid parameter.
        jobInfo.set("classname", this.getView().getFormShowParameter().getCustomParam(TASKCLASSNAME));
        jobInfo.set(TASKCLASSNAME, this.getView().getFormShowParameter().getCustomParam("taskdefineid"));
        String parmasStr = (String) this.getView().getFormShowParameter().getCustomParam("paramjsonstr");

        jobInfo.set("params", parmasStr);
        // Each JSON key/value becomes a parameter row with seq counting from 0 in map iteration
        // order; {"a":1,"b":"x"} gives rows a="1" and b="x". A parse error only shows a message,
        // and the job is still inserted.
        if (parmasStr != null) {
            try {
                DynamicObjectCollection entrys = jobInfo.getDynamicObjectCollection(ENTRYENTITY);
                Map<String, Object> paramMap = JSON.parseObject(parmasStr, Map.class);
                int seq = 0;
                for (Map.Entry<String, Object> param : paramMap.entrySet()) {
                    DynamicObject row = (DynamicObject) entrys.getDynamicObjectType().createInstance();
                    row.set("paramname", param.getKey());
                    row.set("paramvalue", param.getValue().toString());
                    row.set("seq", seq++);
                    entrys.add(row);
                }
            } catch (Exception exp) {
                this.getView().showMessage(ResManager.loadKDString("作业参数错误。",
                        "SavePlugin_1", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
            }
        }
        // The job runs as the executor parameter when given, else as the current request user.
        Object user = this.getView().getFormShowParameter().getCustomParam("executor");
        String parmasUserId = null;
        if (user != null) {
            parmasUserId = String.valueOf(user);
        }
        if (StringUtils.isBlank(parmasUserId)) {
            parmasUserId = RequestContext.get().getUserId();
        }


        // The user reference is a new bos_user object that carries only the id.
        DynamicObjectType userType = EntityMetadataCache.getDataEntityType("bos_user");
        DynamicObject userInfo = new DynamicObject(userType);
        userInfo.set("id", parmasUserId);
        // The job is stored with status 1 and inserted immediately. The same object is returned so
        // the caller can read its number and id.
        jobInfo.set("status", 1);
        jobInfo.set("runbyuser", userInfo);
        orm.insert(jobInfo);
        return jobInfo;
    }

    /**
     * 转化重复频率
     *
     * @param repeatMode repeatMode
     * @return RepeatModeEnum
     */
    public static RepeatModeEnum getRepeatMode(String repeatMode) {
        RepeatModeEnum repeatModeEnum;

        // Maps a mode code to the schedule enum, ignoring case. Both "n" and "def" map to NONE.
        // Any other value, including null, throws a wrapped exception with the code in its text.
        if (NOREPEAT.equalsIgnoreCase(repeatMode) || DEFINE.equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = RepeatModeEnum.NONE;
            //按分钟重复
        } else if (MINUTE.equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = RepeatModeEnum.ByMinutes;
            //按小时重复
        } else if (HOUR.equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = RepeatModeEnum.ByHours;
            //按日重复
        } else if (DAY.equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = RepeatModeEnum.ByDays;
            //按周重复
        } else if (WEEK.equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = RepeatModeEnum.ByWeeks;
            //按月重复
        } else if (MONTH.equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = RepeatModeEnum.ByMonths;
            //按年重复
        } else if (YEAR.equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = RepeatModeEnum.ByYears;
        } else {
            // ExceptionUtil.wrap turns the formatted text into an exception, and it is thrown from
            // here.
            throw ExceptionUtil.wrap(ResManager.loadKDString("RepeatModeEnum不存在该枚举值：%s",
                    "ArchiveScheduleUtils_1", "bos-cbs-plugin", new Object[]{repeatMode}));
        }
        return repeatModeEnum;
    }


    /**
     * With isKingdee, ensures the number ends with _SKDP_S: "ABC" becomes "ABC_SKDP_S", "ABC_SKDP"
     * becomes "ABC_SKDP_S", and "ABC_SKDP_S" is left as it is. Otherwise it ensures _SKDP: "ABC"
     * becomes "ABC_SKDP".
     */
    private String addNumberSuffix(String number, boolean isKingdee){
        if(isKingdee){
            if (!number.endsWith("_SKDP_S")) {
                if (number.endsWith(SKDP)) {
                    number += "_S";
                } else {
                    number += "_SKDP_S";
                }
            }
        }else {
            if (!number.endsWith(SKDP)) {
                number += SKDP;
            }
        }
        return number;
    }
    /**
     * 生成编码，返回错误提示
     */
    private String generateNumber(boolean isfromBiz) {
    	String errMsg = "";

        try {
            // isKingdee is true only when the developer info equals the fixed string in the code.
            // It decides both the app prefix and the suffix form.
            boolean isKingdee =
                    AppMetaServiceHelper.getDeveloperInfo() != null && AppMetaServiceHelper.getDeveloperInfo().equals("kingdee");
            DynamicObject obj = this.getView().getModel().getDataEntity();
            String number = obj.getString(NUMBER);
            // For isKingdee callers not from business code, the number is prefixed with the app id
            // of the task definition. That definition is found through the header job, or through
            // the first detail row when no header job is set.
            if (isKingdee && !isfromBiz) {
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("job");
                if (dynamicObject == null) {
                    if (CollectionUtils.isEmpty(this.getModel().getEntryEntity(ENTRYENTITY))) {
                        return ResManager.loadKDString("请按要求填写“调度作业”。", "SavePlugin_133",
                        		BOS_SCHEDULE_FORMPLUGIN, new Object[0]);
                    }
                    dynamicObject = this.getModel().getEntryEntity(ENTRYENTITY).get(0);
                }
                ORM orm = ORM.create();
                QFilter[] filters = new QFilter[1];
                String selectField = "id,appid";
                // The task definition is looked up by taskclassname.id of whichever object was
                // chosen above.
                filters[0] = new QFilter("id", "=", dynamicObject.get("taskclassname.id"));
                DynamicObject taskDefine = orm.queryOne("sch_taskdefine", selectField, filters);
                String appId = null;
                if (null != taskDefine) {
                    appId = taskDefine.getString("appid");
                }
                // The prefix is added once. With app id "bos", "ARC01" becomes "bos_ARC01", and
                // addNumberSuffix then makes it "bos_ARC01_SKDP_S".
                if (StringUtils.isNotBlank(appId) && !number.startsWith(appId + "_")) {
                    number = appId + "_" + number;
                }
            }

            number = addNumberSuffix(number, isKingdee);
            // The number is written back only when it fits in 50 characters. A 53-character result
            // returns a message asking to remove 3 characters.
            if (number.length() <= 50) {
                obj.set(NUMBER, number);
            } else {
            	errMsg =String.format(ResManager.loadKDString("编码长度超过限制，请减少%s字符。",
                        "SavePlugin_2", "bos-schedule-formplugin", new Object[0]),
                        (number.length() - 50));
            	return errMsg;
            }
        } catch (Exception e) {
            // Any failure is logged and "" is returned, so checkData carries on without a number
            // error.
            log.error("schedule_generatenumber_error:{}", e.getMessage());
        }
        return errMsg;
    }

    /**
     * 保存时做比较严格的校验
     */
    private boolean checkData(boolean isfromBiz) {
        // Checks run in a fixed order and stop at the first failure: blank fields, number
        // generation, start/end order, the cron, then duplicate jobs. Each failure shows its own
        // message and returns false.
        String blankField = checkBlank(isfromBiz);
        if (StringUtils.isNotEmpty(blankField)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString(
            		"请按要求填写“%s”。", "SavePlugin_4", BOS_SCHEDULE_FORMPLUGIN, new Object[0]), blankField));
            return false;
        }
        String errMsg = generateNumber(isfromBiz);
        // A number error blocks only callers not from business code. Business callers save with
        // the number unchanged.
        if (StringUtils.isNotBlank(errMsg) && !isfromBiz) {
            this.getView().showErrorNotification(errMsg);
            return false;
        }

        //校验开始结束时间
        Date startTime = (Date) this.getView().getModel().getValue("starttime");
        Date endTime = (Date) this.getView().getModel().getValue("endtime");
        String repeatmode = (String) this.getView().getModel().getValue(REPEAT_MODE);

        // Equal times pass. Only a start strictly after the end is refused.
        if ((startTime != null && endTime != null) && startTime.after(endTime)) {
            this.getView().showMessage(ResManager.loadKDString("开始时间不能晚于失效时间。",
                    "SavePlugin_5", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
            return false;
        }
        // The plan is read with toString, so a null plan throws here.
        String plan = this.getModel().getValue("plan").toString();
        try {
            // In custom mode the result of checkCron is returned at once, so the duplicate-job
            // check below is not reached.
            if (DEFINE.equalsIgnoreCase(repeatmode)) {
                return checkCron(plan, true);
                // 不重复或者为空的时候不进行校验
            } else if (!(StringUtils.equals(NOREPEAT, repeatmode) || StringUtils.isBlank(plan))) {
                // Generated crons are only parsed here. The one-minute interval rule of checkCron
                // applies to custom mode alone.
                parser.parse(plan);
            }

        } catch (Throwable t) {
            this.getView().showErrorNotification(ResManager.loadKDString("计划时间设置错误。",
                    "SavePlugin_6", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
            log.error("Schedule***save schedule error", t);
            return false;
        }
        //不能在作业中设置重复作业
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
        List<String> jobnumberList = new ArrayList<>();
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String jobNumber = dynamicObject.getString(JOBNUMBER);
                // Rows are compared by job number string. Two rows with the same job, or two rows
                // both without one, count as duplicates.
                if (jobnumberList.contains(jobNumber)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("调度作业重复。",
                            "SavePlugin_102", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    return false;
                }
                jobnumberList.add(jobNumber);
            }
        }
        return true;
    }

    /**
     * 校验必填字段，存在空字段时返回该字段名称
     */
    private String checkBlank(boolean isfromBiz) {
    	// Returns the display name of the first missing field, or "" when all are present.
    	String blankField = "";
        DynamicObject obj = this.getView().getModel().getDataEntity();
        BasedataEntityType dataEntityType = (BasedataEntityType) this.getModel().getDataEntityType();
        // Number, name and job are required only for callers not from business code. Business
        // callers get these from parameters and from saveJobInfo.
        if(!isfromBiz) {
	        // 编码
	        if (StringUtils.isBlank(obj.getString(NUMBER))) {
	            blankField = appendBlankField(dataEntityType, NUMBER);
	            return blankField;
	        }
	        // 名称
	        if (StringUtils.isBlank(obj.getString(NAME))) {
	            blankField = appendBlankField(dataEntityType, NAME);
	            return blankField;
	        }
	        // 调度作业和明细
	        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
	        // Without a header job, at least one detail row is needed, and every row must have a
	        // job.
	        if (StringUtils.isBlank(obj.getString("job"))) {
	            if (dynamicObjects.size() == 0) {
	                blankField = appendBlankField(dataEntityType, ENTRYENTITY);
	                return blankField;
	            } else {
	                for (DynamicObject dynamicObject : dynamicObjects) {
	                    Object jobnumber = dynamicObject.get(JOBNUMBER);
	                    if (jobnumber == null) {
	                        blankField = appendBlankField(dataEntityType, JOBNUMBER);
	                        return blankField;
	                    }
	                }
	            }
	        }
        }
        // 开始时间
        if (StringUtils.isBlank(obj.getString(STARTTIME))) {
            blankField = appendBlankField(dataEntityType, STARTTIME);
            return blankField;
        }
        // 失效时间
        if (StringUtils.isBlank(obj.getString(ENDTIME))) {
            blankField = appendBlankField(dataEntityType, ENDTIME);
            return blankField;
        }
        // 周期不能为0 或是空
        if (StringUtils.isBlank(obj.getString(CYCLE_NUM)) || 0 == obj.getInt(CYCLE_NUM)) {
            // A cycle of 0 counts as missing, just like a blank value.
            blankField = appendBlankField(dataEntityType, CYCLE_NUM);
            return blankField;
        }
        return blankField;
    }

    /**
     * 取缺少字段的显示名称
     */
    private String appendBlankField(BasedataEntityType entityType, String fieldKey) {
    	// Uses the localized display name when the property has one, otherwise the raw field key.
    	String blankField = "";
        IDataEntityProperty property = entityType.findProperty(fieldKey);
        if (property != null) {
            if (property.getDisplayName() != null) {
                blankField = property.getDisplayName().getLocaleValue();
            } else {
                blankField = fieldKey;
            }
        } else {
            blankField = fieldKey;
        }
        return blankField;
    }

    /**
     * Returns the start time as a Calendar. If none is set, the current time is used and also
     * written back into starttime as a side effect.
     */
    private Calendar getStartTime() {
        // Calculate start time
        Date startTime = (Date) this.getView().getModel().getValue(STARTTIME);
        Calendar crStartTime = Calendar.getInstance();
        if (startTime != null) {
            crStartTime.setTimeInMillis(startTime.getTime());
        } else {
            this.getView().getModel().setValue(STARTTIME, crStartTime.getTime());
        }
        return crStartTime;
    }

    /**
     * 生成描述
     */
    private String genDefDesc(String repeatMode) {
        // Builds "start text, then upcoming fire times" from the plan as typed. The repeatMode
        // argument is used as a selector: "plan" asks for silent validation, and "def" with a
        // blank cron returns only the start text.
        String cron = (String) this.getModel().getValue("plan");

        Calendar crStartTime = getStartTime();
        StringBuilder descBuilder = new StringBuilder();
        String startTime = new SimpleDateFormat(DATE_TIME_FORMAT).format(crStartTime.getTime());
        // The format has one %s; the extra "" argument is ignored by String.format.
        String beginStr = String.format(
                ResManager.loadKDString("事件将于%s起", "SavePlugin_82", BOS_SCHEDULE_FORMPLUGIN, new Object[0]),
                startTime, "");
        //添加开始时间
        descBuilder.append(beginStr).append("，");
        // In custom mode with no cron yet, only the start text is returned.
        if (StringUtils.isBlank(cron) && DEFINE.equals(repeatMode)) {
            return descBuilder.toString();
        }
        // When called for a plan edit, an invalid cron gives an empty description without an error
        // message.
        if ("plan".equals(repeatMode)) {
            if (!checkCron(cron, false)) {
                return "";
            }
        }
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        Date endTime = dynamicObject.getDate(ENDTIME);
        try {
            // genPlanDesc lists up to GEN_DESC_TIME_NUM fire times between start and end. On a
            // KDException its message is shown, and only the start text is kept.
            descBuilder.append(ScheduleServiceHelper.genPlanDesc(cron, crStartTime.getTime(), endTime, GEN_DESC_TIME_NUM));
        } catch (KDException e) {
            this.getView().showErrorNotification(e.getErrorCode().getMessage());
        }
        return descBuilder.toString();
    }

    /**
     * 校验cron正确性，执行间隔不能小于一分钟
     */
    private boolean checkCron(String cron, boolean showTip) {
        // Accepts a cron only if cron-utils parses it and Quartz's first two computed fire times
        // are at least 60000 ms apart. "0/30 * * * * ?" gives 30000 ms and is refused; "0 0/5 * *
        // * ?" gives 300000 ms and passes.
        try {
            parser.parse(cron);
            final CronTriggerImpl cronTriggerImpl = new CronTriggerImpl();
            cronTriggerImpl.setCronExpression(cron);
            // The fire times are computed by Quartz with no calendar. Only the first two are
            // compared, so a cron with one remaining fire time passes.
            final List<Date> dates = TriggerUtils.computeFireTimes(cronTriggerImpl, null, 2);
            //有两次执行时间时校验执行间隔
            if (dates.size() > 1) {
                long leadTime = Math.abs(dates.get(1).getTime() - dates.get(0).getTime());
                // The interval error is always shown. Parse errors are shown only when showTip is
                // true.
                if (leadTime < 60000) {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                    		"\"cron表达式\"的周期设置有误，只支持分钟级别的周期。",
                            "SavePlugin_94", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            if (showTip) {
                this.getView().showErrorNotification(ResManager.loadKDString(
                		"\"cron表达式\"设置错误，请修改。", "SavePlugin_93", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
            }
            return false;
        }
    }

    /**
     * Builds the cron and the description from the mode and the boxes on screen. Every branch
     * edits one CronStruct, which starts as the single start instant. The cron is validated,
     * written to "plan" only when isCallByPropertyChanged, and the description gets upcoming fire
     * times appended.
     */
    private String genDesc(boolean isCallByPropertyChanged, int genDescTimeNum) {
        Object cyclenumObj = this.getView().getModel().getValue(CYCLE_NUM);
        //周期值为0或者为空 返回空
        if (StringUtils.isBlank(cyclenumObj) || Long.parseLong(cyclenumObj.toString()) == 0) {
            return "";
        }
        // The seed is the start instant with seconds 0 and day of week "?". A start at 08:30 gives
        // minutes "30" and hours "8".
        CronStruct cron = new CronStruct();
        // Calculate start time
        Calendar crStartTime = getStartTime();

        cron.setSeconds("0");
        cron.setMinutes(String.valueOf(crStartTime.get(Calendar.MINUTE)));
        cron.setHours(String.valueOf(crStartTime.get(Calendar.HOUR_OF_DAY)));
        cron.setDayOfMonth(String.valueOf(crStartTime.get(Calendar.DAY_OF_MONTH)));
        // Calendar.MONTH is 0-based while the cron month is 1-based, hence the +1.
        cron.setMonth(String.valueOf(crStartTime.get(Calendar.MONTH) + 1));
        cron.setDayOfWeek("?");
        cron.setYear(String.valueOf(crStartTime.get(Calendar.YEAR)));
        // Get the repeat mode and period
        String repeatMode = (String) this.getView().getModel().getValue(REPEAT_MODE);
        // Cast to Integer and unboxed. The zero and blank cases have already returned above.
        int cyclenum = (Integer) this.getView().getModel().getValue(CYCLE_NUM);

        // Generate description
        String startTime = new SimpleDateFormat(DATE_TIME_FORMAT).format(crStartTime.getTime());
        String beginStr = String.format(
                ResManager.loadKDString("事件将于%s起", "SavePlugin_82", BOS_SCHEDULE_FORMPLUGIN, new Object[0]),
                startTime);
        cron.getDescBuf().append(beginStr).append("，");
        // Each case overrides only the fields its mode repeats over. The rest keep the
        // start-instant values, so the start minute survives in every mode except "mi".
        switch (repeatMode) {
            case "n":
                // No repeat: the start text is dropped and the one-shot text with the start time,
                // seconds zeroed, is built. The cron stays the single start instant.
                cron.getDescBuf().setLength(0);
                crStartTime.set(Calendar.SECOND, 0);
                cron.getDescBuf()
                        .append(ResManager.loadKDString("事件于", "SavePlugin_125", BOS_SCHEDULE_FORMPLUGIN, new Object[0]))
                        .append(new SimpleDateFormat(DATE_TIME_FORMAT).format(crStartTime.getTime()))
                        .append(ResManager.loadKDString("执行一次。", "SavePlugin_126", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));

                break;
            // Minutes: hours come from the ticked hour boxes, or "*" when none is ticked. A cycle
            // of 15 gives minutes "0/15", and cycles above 59 are capped to 59. Day and month
            // become "*".
            case "mi":
                // repeatByHour runs before the minute step is set, and it appends the hour text
                // right after the start text.
                cron = repeatByHour(cron, repeatMode);
                if (cyclenum > 1) {
                    if (cyclenum > 59) {
                        cyclenum = 59;
                        this.setModelValue(CYCLE_NUM, 59);
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("周期为分钟，最多只能每59分钟重复。", "SavePlugin_134", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    }
                    // A cycle of 1 falls to the else branch, and minutes "*" fire every minute.
                    cron.setMinutes("0/" + cyclenum);
                } else {
                    // Negative cycles become 1. Zero has already returned at the top of the
                    // method.
                    if (cyclenum < 0) {
                        cyclenum = 1;
                        this.setModelValue(CYCLE_NUM, cyclenum);
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("重复周期必须大于0。", "SavePlugin_135", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    }
                    cron.setMinutes("*");
                }
                cron.getDescBuf()
                        .append(ResManager.loadKDString("每", SAVE_PLUGIN_13, BOS_SCHEDULE_FORMPLUGIN, new Object[0])).append(cyclenum)
                        .append(ResManager.loadKDString("分钟重复。", "SavePlugin_14", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                cron.setDayOfMonth("*");
                cron.setMonth("*");
                cron.setDayOfWeek("?");
                cron.setYear(null);

                break;
            // Hours: hours become "0/n", capped at 23, and the start minute stays. A start minute
            // 30 with cycle 6 gives minutes "30" and hours "0/6". The hour boxes are not read in
            // this mode.
            case "h":
                if (cyclenum > 1) {
                    if (cyclenum > 23) {
                        cyclenum = 23;
                        this.getModel().setValue(CYCLE_NUM, 23);
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("周期为小时，最多只能每23小时重复。", "SavePlugin_16", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    }
                    // The step counts from hour 0, not from the start hour.
                    cron.setHours("0/" + cyclenum);
                } else {
                    if (cyclenum < 0) {
                        cyclenum = 1;
                        this.setModelValue(CYCLE_NUM, cyclenum);
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("重复周期必须大于0。", "SavePlugin_135", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    }
                    cron.setHours("*");
                }
                cron.getDescBuf().append(ResManager.loadKDString("每", SAVE_PLUGIN_13, BOS_SCHEDULE_FORMPLUGIN, new Object[0])).append(cyclenum)
                        .append(ResManager.loadKDString("小时重复。", "SavePlugin_15", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                cron.setDayOfMonth("*");
                cron.setMonth("*");
                cron.setDayOfWeek("?");
                cron.setYear(null);

                break;
            case "d":
                if (cyclenum > 1) {
                    if (cyclenum > 31) {
                        cyclenum = 31;
                        this.getModel().setValue(CYCLE_NUM, 31);
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("周期为天，最多只能每31天重复。", "SavePlugin_99", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    }
                    cron.setDayOfMonth("*/" + cyclenum);
                    cron.getDescBuf().append(ResManager.loadKDString("每月1日开始", "SavePlugin_88", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                } else {
                    if (cyclenum < 0) {
                        cyclenum = 1;
                        this.setModelValue(CYCLE_NUM, cyclenum);
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("重复周期必须大于0。", "SavePlugin_135", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    }
                    cron.setDayOfMonth("*");
                }
                cron.getDescBuf().append(ResManager.loadKDString("每", SAVE_PLUGIN_13, BOS_SCHEDULE_FORMPLUGIN, new Object[0])).append(cyclenum)
                        .append(ResManager.loadKDString("天", "SavePlugin_115", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                cron = repeatByHour(cron, repeatMode);
                cron.setMonth("*");
                cron.setDayOfWeek("?");
                cron.setYear(null);
                cron.getDescBuf().append(ResManager.loadKDString("重复。", SAVE_PLUGIN_19, BOS_SCHEDULE_FORMPLUGIN, new Object[0]));

                break;
            // Weeks: the cycle only appears in the text (adjustByRepeatMode fixes it at 1).
            // Weekdays come from repeatByWeek and hours from repeatByHour.
            case "w":
                cron.getDescBuf().append(ResManager.loadKDString("每", SAVE_PLUGIN_13, BOS_SCHEDULE_FORMPLUGIN, new Object[0])).append(cyclenum)
                        .append(ResManager.loadKDString("周", "SavePlugin_18", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                cron.setDayOfMonth("*");
                cron.setMonth("*");
                cron.setYear(null);
                // repeatByWeek sets day of month to "?" whenever real weekdays are chosen, as
                // Quartz needs one of the two day fields to be "?".
                cron = repeatByWeek(cron);
                cron = repeatByHour(cron, repeatMode);
                cron.getDescBuf().append(ResManager.loadKDString("重复。", SAVE_PLUGIN_19, BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                break;
            case "m":
                if (cyclenum > 1) {
                    if (cyclenum > 12) {
                        cyclenum = 12;
                        this.getModel().setValue(CYCLE_NUM, 12);
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("周期为月，最多只能每12月重复。", "SavePlugin_100", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    }
                    cron.setMonth("*/" + cyclenum);
                    cron.getDescBuf().append(ResManager.loadKDString("从每年1月开始", "SavePlugin_91", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                } else {
                    if (cyclenum < 0) {
                        cyclenum = 1;
                        this.setModelValue(CYCLE_NUM, cyclenum);
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("重复周期必须大于0。", "SavePlugin_135", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    }
                    cron.setMonth("*");
                }
                cron.getDescBuf().append(ResManager.loadKDString("每", SAVE_PLUGIN_13, BOS_SCHEDULE_FORMPLUGIN, new Object[0])).append(cyclenum)
                        .append(ResManager.loadKDString("月", "SavePlugin_20", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                cron.setYear(null);
                // Both day fields are settled in repeatByMonthDay, depending on combdorw.
                cron = repeatByMonthDay(cron);
                cron = repeatByHour(cron, repeatMode);
                cron.getDescBuf().append(ResManager.loadKDString("重复。", SAVE_PLUGIN_19, BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                break;
            // Years: the cycle is forced to 1. Months come from the month boxes, days or the nth
            // weekday follow, then hours.
            case "y":
                if (cyclenum > 1 || cyclenum < 0) {
                    cyclenum = 1;
                    this.setModelValue(CYCLE_NUM, 1);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("暂只支持周期为每年", "SavePlugin_87", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                }
                cron.getDescBuf().append(ResManager.loadKDString("每", SAVE_PLUGIN_13, BOS_SCHEDULE_FORMPLUGIN, new Object[0])).append(cyclenum)
                        .append(ResManager.loadKDString("年", "SavePlugin_21", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                cron.setYear(null);
                // repeatByMonthly may already set an nth weekday. repeatByMonthDay then runs as
                // well and decides by combdorw.
                cron = repeatByMonthly(cron, isCallByPropertyChanged);
                cron = repeatByMonthDay(cron);
                cron = repeatByHour(cron, repeatMode);
                cron.getDescBuf().append(ResManager.loadKDString("重复。", SAVE_PLUGIN_19, BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                break;
            default:
                break;
        }


        // Custom mode validates the cron typed by the user. Every other mode parses the generated
        // cron. Errors are only shown, and the description is still built.
        String cronStr = "";
        //自定义模式校验填写的cron，其他模式校验生成的cron
        if (DEFINE.equals(repeatMode)) {
            // In custom mode the CronStruct is ignored and the typed plan is what gets described.
            cronStr = (String) this.getModel().getValue("plan");
            checkCron(cronStr, true);
        } else {
            // The generated cron comes from CronStruct.toString.
            cronStr = cron.toString();
            try {
                parser.parse(cronStr);
            } catch (Throwable t) {
                this.getView().showErrorNotification(ResManager.loadKDString("计划时间设置错误。",
                        "SavePlugin_6", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                log.error("Schedule***save schedule error", t);
            }
        }


        // Only edits write the generated cron into "plan". The bind and after-save paths pass
        // false, so the stored plan stays as it was.
        if (isCallByPropertyChanged) {
            this.setModelValue("plan", cronStr);
        }
        // 不是“不重复”
        if (!NOREPEAT.equals(repeatMode)) {
            // Those paths describe the stored plan rather than the generated cron, so the listed
            // times match what was saved.
            if (!isCallByPropertyChanged) {
                cronStr = String.valueOf(this.getModel().getValue("plan"));
            }
            DynamicObject dynamicObject = this.getModel().getDataEntity();
            Date endTime = dynamicObject.getDate(ENDTIME);
            try {
                // Fire times are appended after the mode text, limited by the end time and
                // genDescTimeNum.
                cron.getDescBuf().append(ScheduleServiceHelper.genPlanDesc(cronStr, crStartTime.getTime(), endTime, genDescTimeNum));
            } catch (KDException e) {
                this.getView().showErrorNotification(e.getErrorCode().getMessage());
            }
        }
        return cron.getDescBuf().toString();

    }

    /**
     * Returns the first fire time of the cron after the given date, in the system zone, formatted
     * with DATE_TIME_FORMAT. It returns "" when there is none or when parsing fails; a failure
     * also shows an error.
     */
    private String getNextExeTime(String cronExp, Date date) {
        String nextExeTime = "";
        try {
            ZonedDateTime zonedDate = ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
            ExecutionTime executionTime = ExecutionTime.forCron(parser.parse(cronExp));
            Optional<ZonedDateTime> opt = executionTime.nextExecution(zonedDate);
            if (opt.isPresent()) {
                nextExeTime = opt.get().format(DateTimeFormatter.ofPattern(DATE_TIME_FORMAT));
            }
        } catch (Throwable t) {
            this.getView().showErrorNotification(ResManager.loadKDString("计划时间设置错误。",
                    "SavePlugin_6", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
            log.error("Schedule***save schedule error", t);
        }
        return nextExeTime;
    }

    /**
     * Collects the ticked hour boxes into the cron hours field and the text, such as "9,14" and
     * "9时,14时". With none ticked, minute mode uses "*"; other modes keep the existing hours and
     * describe only their first value.
     */
    private CronStruct repeatByHour(CronStruct cron, String repeatMode) {
        IDataModel dataModel = this.getView().getModel();
        StringBuilder cronExp = new StringBuilder(), cronDesc = new StringBuilder();
        // Walks hours 0 to 23 in order, so the list is always ascending.
        Stream.iterate(0, x -> x = x + 1).limit(24)
                .forEachOrdered(h -> {
                    String hour = h < 10 ? (CKHOUR_0 + h) : (CKHOUR + h);
                    boolean checked = (boolean) dataModel.getValue(hour);
                    if (checked) {
                        cronExp.append(h).append(',');
                        cronDesc.append(h).
                                append(ResManager.loadKDString("时", "SavePlugin_92", BOS_SCHEDULE_FORMPLUGIN, new Object[0])).append(",");
                    }
                });
        // 加载数据时根据cron表达式勾选小时复选框
        if (getPageCache().get(LOAD_DATA) != null) {
            // While the flag is set, and outside hourly mode, each listed hour of the stored plan
            // is ticked: "9,14" ticks ckhour_09 and ckhour_14. Each comma part is parsed as an
            // integer to choose the box name.
            String plan = (String) this.getModel().getValue("plan");
            if (StringUtils.isNotBlank(plan)) {
                String[] crons = plan.trim().split(" +");
                if (crons.length >= 6) {
                    String hourCron = crons[2];
                    if (StringUtils.isNotEmpty(hourCron) && !HOUR.equalsIgnoreCase(repeatMode)
                            && !("*").equals(hourCron)) {
                        // Boxes ticked here are not part of cronExp, which was built before this
                        // step.
                        String[] hours = hourCron.split(",");
                        Arrays.stream(hours).forEach(x -> {
                            this.getModel().beginInit();
                            String hour = Integer.parseInt(x) < 10 ? (CKHOUR_0 + x) : (CKHOUR + x);
                            this.getModel().setValue(hour, "1");
                            this.getModel().endInit();
                            this.getView().updateView(hour);
                        });
                    }
                }
            }
        }

        String cronExpStr = cronExp.toString();
        String cronDescStr = cronDesc.toString();

        // The trailing comma left by the loop is removed here.
        if (cronExpStr.length() > 0) {
            cronExpStr = cronExpStr.substring(0, cronExpStr.length() - 1);
        } else {
            // Outside minute mode, the hours from the start instant are kept, such as "8".
            cronExpStr = MINUTE.equals(repeatMode) ? "*" : cron.getHours();
        }
        // A "*" hours value adds no hour text to the description.
        if (cronDescStr.length() > 0) {
            cron.getDescBuf().append(cronDescStr.substring(0, cronDescStr.length() - 1));
        } else if (!StringUtils.equals("*", cronExpStr)) {
            cron = repeatByStartTimeHours(cron, cronExpStr);
        }

        cron.setHours(cronExpStr);
        return cron;
    }

    /**
     * Appends only the first comma part plus the hour suffix, so "8" gives "8时".
     */
    private CronStruct repeatByStartTimeHours(CronStruct cron, String hoursStr) {
        String[] hours = hoursStr.split(",");
        cron.getDescBuf().append(hours[0]).append(ResManager.loadKDString("时", "SavePlugin_92", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
        return cron;
    }

    /**
     * Maps the weekday boxes to Quartz numbers, Sunday 1 to Saturday 7. The first entry in the
     * text is joined with "的" and later ones with ",", so Monday and Wednesday give "2,4".
     */
    private CronStruct repeatByWeek(CronStruct cron) {
        IDataModel dataModel = this.getView().getModel();
        String conStr = ResManager.loadKDString("的", SAVE_PLUGIN_22, BOS_SCHEDULE_FORMPLUGIN, new Object[0]);
        // Stays empty while no box is ticked. That case is handled after the checks.
        String weekDays = "";
        if ((boolean) dataModel.getValue("cksun")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期日", "SavePlugin_23", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
            conStr = ",";
            weekDays = weekDays + "1" + ",";
        }
        if ((boolean) dataModel.getValue("ckmon")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期一", "SavePlugin_24", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
            conStr = ",";
            weekDays = weekDays + "2" + ",";
        }
        if ((boolean) dataModel.getValue("cktues")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期二", "SavePlugin_25", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
            conStr = ",";
            weekDays = weekDays + "3" + ",";
        }
        if ((boolean) dataModel.getValue("ckwed")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期三", "SavePlugin_26", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
            conStr = ",";
            weekDays = weekDays + "4" + ",";
        }
        if ((boolean) dataModel.getValue("ckthur")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期四", "SavePlugin_27", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
            conStr = ",";
            weekDays = weekDays + "5" + ",";
        }
        if ((boolean) dataModel.getValue("ckfri")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期五", "SavePlugin_28", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
            conStr = ",";
            weekDays = weekDays + "6" + ",";
        }
        if ((boolean) dataModel.getValue("cksat")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("星期六", "SavePlugin_29", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
            weekDays = weekDays + "7" + ",";
        }
        // With no box ticked, the existing day of week is kept. genDesc seeds it as "?", so day of
        // month stays "*" and the cron fires daily, which matches the every-day text. The start
        // weekday is used only when the field is empty.
        if (weekDays.length() == 0) {
            if (StringUtils.isEmpty(cron.getDayOfWeek())) {
                weekDays = String.valueOf(getStartTime().get(Calendar.DAY_OF_WEEK));
            } else {
                weekDays = cron.getDayOfWeek();
            }
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("每一天", "SavePlugin_124", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
        } else {
            weekDays = weekDays.substring(0, weekDays.length() - 1);
        }
        // A real weekday list forces day of month to "?", as Quartz allows only one of the two day
        // fields to hold a value.
        if (!"?".equals(weekDays)) {
            cron.setDayOfMonth("?");
        }

        cron.setDayOfWeek(weekDays);
        return cron;
    }

    /**
     * In the "w" page, delegates to repeatByNoWeek. Otherwise it builds day of month from the
     * last-day box or the day boxes and sets day of week to "?".
     */
    private CronStruct repeatByMonthDay(CronStruct cron) {
        IDataModel dataModel = this.getView().getModel();
        String byDayOrWeek = (String) dataModel.getValue(COMBDORW);
        // combdorw decides between the nth-weekday page and the day-of-month page.
        if (WEEK.equals(byDayOrWeek)) {
            cron = repeatByNoWeek(cron);
            // 【按天】状态下修改更新
        } else {
            String conStr = ResManager.loadKDString("的", SAVE_PLUGIN_22, BOS_SCHEDULE_FORMPLUGIN, new Object[0]);
            String days = "";
            // Last day wins: "L" is used and the individual day boxes are not read.
            if ((boolean) dataModel.getValue("cklastday")) {
                cron.getDescBuf().append(conStr).append(ResManager.loadKDString("最后一日", "SavePlugin_81", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                days = "L" + ",";
            } else {
                if ((boolean) dataModel.getValue("ckone")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("1日", "SavePlugin_30", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "1" + ",";
                }
                if ((boolean) dataModel.getValue("cktwo")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("2日", "SavePlugin_31", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "2" + ",";
                }
                if ((boolean) dataModel.getValue("ckthree")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("3日", "SavePlugin_32", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "3" + ",";
                }
                if ((boolean) dataModel.getValue("ckfour")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("4日", "SavePlugin_33", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "4" + ",";
                }
                if ((boolean) dataModel.getValue("ckfive")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("5日", "SavePlugin_34", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "5" + ",";
                }
                if ((boolean) dataModel.getValue("cksix")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("6日", "SavePlugin_35", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "6" + ",";
                }
                if ((boolean) dataModel.getValue("ckseven")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("7日", "SavePlugin_36", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "7" + ",";
                }
                if ((boolean) dataModel.getValue("ckeight")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("8日", "SavePlugin_37", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "8" + ",";
                }
                if ((boolean) dataModel.getValue("cknine")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("9日", "SavePlugin_38", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "9" + ",";
                }
                if ((boolean) dataModel.getValue("ckten")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("10日", "SavePlugin_39", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "10" + ",";
                }
                if ((boolean) dataModel.getValue("ckeleven")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("11日", "SavePlugin_40", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "11" + ",";
                }
                if ((boolean) dataModel.getValue("cktwelve")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("12日", "SavePlugin_41", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "12" + ",";
                }
                if ((boolean) dataModel.getValue("ckthirteen")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("13日", "SavePlugin_42", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "13" + ",";
                }
                if ((boolean) dataModel.getValue("ckfourteen")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("14日", "SavePlugin_43", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "14" + ",";
                }
                if ((boolean) dataModel.getValue("ckfifteen")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("15日", "SavePlugin_44", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "15" + ",";
                }
                if ((boolean) dataModel.getValue("cksixteen")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("16日", "SavePlugin_45", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "16" + ",";
                }
                if ((boolean) dataModel.getValue("ckseventeen")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("17日", "SavePlugin_46", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "17" + ",";
                }
                if ((boolean) dataModel.getValue("ckeighteen")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("18日", "SavePlugin_47", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "18" + ",";
                }
                if ((boolean) dataModel.getValue("cknineteen")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("19日", "SavePlugin_48", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "19" + ",";
                }
                if ((boolean) dataModel.getValue("cktwenty")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("20日", "SavePlugin_49", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "20" + ",";
                }
                if ((boolean) dataModel.getValue("cktwentyone")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("21日", "SavePlugin_50", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "21" + ",";
                }
                if ((boolean) dataModel.getValue("cktwentytwo")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("22日", "SavePlugin_51", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "22" + ",";
                }
                if ((boolean) dataModel.getValue("cktwentythree")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("23日", "SavePlugin_52", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "23" + ",";
                }
                if ((boolean) dataModel.getValue("cktwentyfour")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("24日", "SavePlugin_53", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "24" + ",";
                }
                if ((boolean) dataModel.getValue("cktwentyfive")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("25日", "SavePlugin_54", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "25" + ",";
                }
                if ((boolean) dataModel.getValue("cktwentysix")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("26日", "SavePlugin_55", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "26" + ",";
                }
                if ((boolean) dataModel.getValue("cktwentyseven")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("27日", "SavePlugin_56", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "27" + ",";
                }
                if ((boolean) dataModel.getValue("cktwentyeight")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("28日", "SavePlugin_57", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "28" + ",";
                }
                if ((boolean) dataModel.getValue("cktwentynine")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("29日", "SavePlugin_58", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "29" + ",";
                }
                if ((boolean) dataModel.getValue("ckthirty")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("30日", "SavePlugin_59", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "30" + ",";
                }
                if ((boolean) dataModel.getValue("ckthirtyone")) {
                    cron.getDescBuf().append(conStr).append(ResManager.loadKDString("31日", "SavePlugin_60", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    conStr = ",";
                    days = days + "31" + ",";
                }
            }
            // With no day chosen, the seeded start day is kept; a start on the 15th gives "15" and
            // the text "的15日".
            if (days.length() == 0) {
                if (StringUtils.isEmpty(cron.getDayOfMonth())) {
                    days = String.valueOf(getStartTime().get(Calendar.DAY_OF_MONTH));
                } else {
                    days = cron.getDayOfMonth();
                }
                cron = repeatByStartTimeDayOfMonth(cron, days);
            } else {
                days = days.substring(0, days.length() - 1);
            }
            // Day of month is written last, and any value other than "?" clears day of week to
            // "?".
            cron.setDayOfMonth(days);
            if (!"?".equals(days)) {
                cron.setDayOfWeek("?");
            }
        }
        return cron;
    }


    /**
     * Turns comno (1-5 or L) and comweek (1-7 weekday, 8 natural day, 9 workday) into Quartz
     * syntax. If either is blank, only the start day is added to the text.
     */
    private CronStruct repeatByNoWeek(CronStruct cron) {
        IDataModel dataModel = this.getView().getModel();
        String no = (String) dataModel.getValue(COMNO);
        String noWeek = (String) dataModel.getValue(COM_WEEK);
        // Both values are needed. The blank case is handled in the else branch below.
        if (StringUtils.isNotBlank(no) && StringUtils.isNotBlank(noWeek)) {
            switch (no) {
                case "1":
                    cron.getDescBuf().append(ResManager.loadKDString("第一个", "SavePlugin_61", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    break;

                case "2":
                    cron.getDescBuf().append(ResManager.loadKDString("第二个", "SavePlugin_62", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    break;
                case "3":
                    cron.getDescBuf().append(ResManager.loadKDString("第三个", "SavePlugin_63", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    break;
                case "4":
                    cron.getDescBuf().append(ResManager.loadKDString("第四个", "SavePlugin_64", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    break;
                case "5":
                    cron.getDescBuf().append(ResManager.loadKDString("第五个", "SavePlugin_65", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    break;
                case "L":
                    cron.getDescBuf().append(ResManager.loadKDString("最后一个", "SavePlugin_66", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    break;
                default:
                    break;
            }
            switch (noWeek) {
                case "1":
                    cron.getDescBuf().append(ResManager.loadKDString("星期日", "SavePlugin_23", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    break;
                case "2":
                    cron.getDescBuf().append(ResManager.loadKDString("星期一", "SavePlugin_24", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    break;
                case "3":
                    cron.getDescBuf().append(ResManager.loadKDString("星期二", "SavePlugin_25", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    break;
                case "4":
                    cron.getDescBuf().append(ResManager.loadKDString("星期三", "SavePlugin_26", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    break;
                case "5":
                    cron.getDescBuf().append(ResManager.loadKDString("星期四", "SavePlugin_27", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    break;
                case "6":
                    cron.getDescBuf().append(ResManager.loadKDString("星期五", "SavePlugin_28", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    break;
                case "7":
                    cron.getDescBuf().append(ResManager.loadKDString("星期六", "SavePlugin_29", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    break;
                case "8":
                    cron.getDescBuf().append(ResManager.loadKDString("自然日", "SavePlugin_67", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    break;
                case "9":
                    cron.getDescBuf().append(ResManager.loadKDString("工作日", "SavePlugin_68", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
                    break;
                default:
                    break;
            }

            // Values are compared as strings. "L" sorts after "5", so it never matches the 1-5
            // range and reaches its own branch.
            if (noWeek.compareTo("1") >= 0 && noWeek.compareTo("8") < 0) {
                if (no.compareTo("1") >= 0 && no.compareTo("5") <= 0) {
                    cron.setDayOfWeek(noWeek + "#" + no);
                } else if (no.compareTo("L") == 0) {
                    cron.setDayOfWeek(noWeek + "L");
                }
                cron.setDayOfMonth("?");

            } else if (noWeek.equals("8")) {
                // Natural day: the nth day of the month, so "3" gives day of month 3. "L" gives
                // "1L".
                if (no.compareTo("1") >= 0 && no.compareTo("5") <= 0) {
                    cron.setDayOfMonth(no);
                } else if (no.compareTo("L") == 0) {
                    cron.setDayOfMonth("1L");
                }
                cron.setDayOfWeek("?");

            } else if (noWeek.equals("9")) {
                // Workday: the Quartz weekday is no+1, so the 1st gives "2#1" and the 3rd gives
                // "4#3". "L" gives "6L".
                if (no.compareTo("1") >= 0 && no.compareTo("5") <= 0) {
                    String workday = String.valueOf(Integer.parseInt(no) + 1);
                    cron.setDayOfWeek(workday + "#" + no);
                } else if (no.compareTo("L") == 0) {
                    cron.setDayOfWeek("6L");
                }
                cron.setDayOfMonth("?");

            }

        } else {
            // The fallback only adds the start or existing day to the text. The day fields of the
            // cron are left as they were.
            String days = "";
            if (StringUtils.isEmpty(cron.getDayOfMonth())) {
                days = String.valueOf(getStartTime().get(Calendar.DAY_OF_MONTH));
            } else {
                days = cron.getDayOfMonth();
            }
            cron = repeatByStartTimeDayOfMonth(cron, days);
        }
        return cron;
    }

    /**
     * Sets the cron month from the month boxes, defaulting to the seeded start month. It then adds
     * the nth weekday when ckbyweek is ticked, or, during edits, the day-of-month text.
     */
    private CronStruct repeatByMonthly(CronStruct cron, boolean isCallByProperyChanged) {
        IDataModel dataModel = this.getView().getModel();
        String conStr = ResManager.loadKDString("的", SAVE_PLUGIN_22, BOS_SCHEDULE_FORMPLUGIN, new Object[0]);

        // The first month in the text is joined with "的" and later ones with ",", so January and
        // July give "1,7".
        String months = "";
        if ((boolean) dataModel.getValue("ckjan")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("一月", "SavePlugin_69", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
            conStr = ",";
            months = months + "1" + ",";
        }
        if ((boolean) dataModel.getValue("ckfeb")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("二月", "SavePlugin_70", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
            conStr = ",";
            months = months + "2" + ",";
        }
        if ((boolean) dataModel.getValue("ckmar")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("三月", "SavePlugin_71", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
            conStr = ",";
            months = months + "3" + ",";
        }
        if ((boolean) dataModel.getValue("ckapr")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("四月", "SavePlugin_72", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
            conStr = ",";
            months = months + "4" + ",";
        }
        if ((boolean) dataModel.getValue("ckmay")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("五月", "SavePlugin_73", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
            conStr = ",";
            months = months + "5" + ",";
        }
        if ((boolean) dataModel.getValue("ckjun")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("六月", "SavePlugin_74", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
            conStr = ",";
            months = months + "6" + ",";
        }
        if ((boolean) dataModel.getValue("ckjul")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("七月", "SavePlugin_75", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
            conStr = ",";
            months = months + "7" + ",";
        }
        if ((boolean) dataModel.getValue("ckaug")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("八月", "SavePlugin_76", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
            conStr = ",";
            months = months + "8" + ",";
        }
        if ((boolean) dataModel.getValue("cksep")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("九月", "SavePlugin_77", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
            conStr = ",";
            months = months + "9" + ",";
        }
        if ((boolean) dataModel.getValue("ckoct")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("十月", "SavePlugin_78", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
            conStr = ",";
            months = months + "10" + ",";
        }
        if ((boolean) dataModel.getValue("cknov")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("十一月", "SavePlugin_79", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
            conStr = ",";
            months = months + "11" + ",";
        }
        if ((boolean) dataModel.getValue("ckdec")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("十二月", "SavePlugin_80", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
            conStr = ",";
            months = months + "12" + ",";
        }
        // With no month ticked, the seeded start month is kept and described.
        if (months.length() == 0) {
            if (StringUtils.isEmpty(cron.getMonth())) {
                months = String.valueOf(getStartTime().get(Calendar.MONTH) + 1);
            } else {
                months = cron.getMonth();
            }
            cron = repeatByStartTimeMonth(cron, months);
        } else {
            months = months.substring(0, months.length() - 1);
        }
        cron.setMonth(months);

        // ckbyweek is set in propertyChanged once both monthly combos are filled.
        if ((boolean) dataModel.getValue(CKBY_WEEK)) {
            cron = repeatByNoWeek(cron);
        } else if (isCallByProperyChanged) {
            String days = "";
            if (StringUtils.isEmpty(cron.getDayOfMonth())) {
                days = String.valueOf(getStartTime().get(Calendar.DAY_OF_MONTH));
            } else {
                days = cron.getDayOfMonth();
            }
            cron = repeatByStartTimeDayOfMonth(cron, days);
        }

        return cron;
    }


    /**
     * Appends only the first comma part as a month, so "3" gives "的3月".
     */
    private CronStruct repeatByStartTimeMonth(CronStruct cron, String monthsStr) {
        String[] months = monthsStr.split(",");
        cron.getDescBuf().append(ResManager.loadKDString("的", SAVE_PLUGIN_22, BOS_SCHEDULE_FORMPLUGIN, new Object[0])).append(months[0])
                .append(ResManager.loadKDString("月", "SavePlugin_20", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
        return cron;
    }

    /**
     * Appends only the first comma part as a day, so "15" gives "的15日".
     */
    private CronStruct repeatByStartTimeDayOfMonth(CronStruct cron, String daysStr) {
        String[] days = daysStr.split(",");
        cron.getDescBuf().append(ResManager.loadKDString("的", SAVE_PLUGIN_22, BOS_SCHEDULE_FORMPLUGIN, new Object[0])).append(days[0])
                .append(ResManager.loadKDString("日", "SavePlugin_90", BOS_SCHEDULE_FORMPLUGIN, new Object[0]));
        return cron;
    }

    /**
     * Returns "" instead of null, so the StringUtils.equals checks in propertyChanged work on
     * empty combos.
     */
    private String getComnoOrWeekValue(String key) {
        String value = "";
        Object valueObj = this.getModel().getValue(key);
        if (valueObj != null) {
            value = String.valueOf(valueObj);
        }
        return value;
    }

    /**
     * Switching pages clears what belonged to the other page: all day boxes on the week page, or
     * both week combos and comno/comweek on the day page.
     */
    private void adjustByDayOrWeek() {
        String byDayOrWeek = (String) this.getModel().getValue(COMBDORW);
        DynamicObject planObj = this.getModel().getDataEntity();
        // Day boxes are cleared one by one through setModelValue, which also refreshes each
        // control.
        if (WEEK.equals(byDayOrWeek)) {
            for (String ckDay : CKDATE) {
                setModelValue(ckDay, "0");
            }
        } else {
            // comno and comweek are set directly on the entity, without refreshing the view.
            setModelValue("comnobyweek", "");
            setModelValue("comweekbyweek", "");
            planObj.set("comno", "");
            planObj.set("comweek", "");
        }
    }


    /**
     * 调整界面初始化显示的内容
     */
    private void adjustByRepeatMode() {
        // Hides every mode panel and makes "plan" visible and read-only. It then shows the panels,
        // sets defaults and the cycle range for the current mode. Only custom mode makes "plan"
        // editable.
        String repeatMode = (String) this.getModel().getValue(REPEAT_MODE);
        IFormView formView = this.getView();
        // Starting from all hidden means a mode change never leaves another mode's panels on
        // screen.
        formView.setVisible(Boolean.FALSE, new String[]{"flexpweek", "flexpworday", "flexpmonths", FLEXPDAYS,
                FLEXPBY_WEEK, FLEXP_HOUR, CYCLE_NUM});
        formView.setVisible(Boolean.TRUE, new String[]{"plan"});
        formView.setEnable(false, new String[]{"plan"});
        FieldEdit txtCycleNum = formView.getControl(CYCLE_NUM);
        //设置周期为可编辑
        txtCycleNum.setEnable("", true, -1);
        // repeatMode为空设置为自定义
        if ("".equals(repeatMode)) {
            // An empty mode is stored as custom, but the local repeatMode stays "", so the switch
            // below matches no case.
            this.getModel().beginInit();
            this.getModel().setValue(REPEAT_MODE, DEFINE);
            this.getModel().endInit();
            this.getView().updateView(REPEAT_MODE);
        }

        Calendar startTime = getStartTime();
        DynamicObject planObj = this.getModel().getDataEntity();
        /**
         * 记录操作状态 add 新建 edit 编辑
         */
        OperationStatus status = this.getView().getFormShowParameter().getStatus();

        // A null mode would throw in this string switch.
        switch (repeatMode) {
            case MINUTE:
                //按分钟：显示小时选择和周期
                formView.setVisible(Boolean.TRUE, new String[]{FLEXP_HOUR, CYCLE_NUM});
                // initHourValue ticks the start hour only for new records.
                initHourValue(planObj, startTime, status);
                updateCycleNumRangeByRepeatMode(59);
                break;
            case HOUR:
                //按小时：只显示周期
                formView.setVisible(Boolean.FALSE, new String[]{FLEXP_HOUR});
                formView.setVisible(Boolean.TRUE, new String[]{CYCLE_NUM});
                updateCycleNumRangeByRepeatMode(23);
                break;
            case DAY:
                //按天：显示小时选择和周期
                formView.setVisible(Boolean.TRUE, new String[]{FLEXP_HOUR, CYCLE_NUM});
                initHourValue(planObj, startTime, status);
                updateCycleNumRangeByRepeatMode(31);
                break;
            case WEEK:
                //按周：显示星期、小时选择和周期
                formView.setVisible(Boolean.TRUE, new String[]{"flexpweek", FLEXP_HOUR, CYCLE_NUM});
                // Weekly mode fixes the cycle at 1 and locks the field.
                this.getModel().setValue(CYCLE_NUM, 1);
                //设置周期为不可编辑
                txtCycleNum.setEnable("", false, -1);
                initHourValue(planObj, startTime, status);
                initWeekValue(planObj, startTime, status);
                updateCycleNumRangeByRepeatMode(3);
                break;
            case MONTH:
                //按月：显示按日/按周、日期、小时选择和周期
                formView.setVisible(Boolean.TRUE, new String[]{"flexpworday", FLEXPDAYS, FLEXP_HOUR, CYCLE_NUM});
                adjustByDayOrWeek();
                initHourValue(planObj, startTime, status);
                initDayValue(planObj, startTime, status);
                updateCycleNumRangeByRepeatMode(12);
                break;
            case YEAR:
                //按年：显示月份、小时选择、周期及按月的第几个星期
                this.getModel().setValue(CYCLE_NUM, 1);
                //设置周期为可编辑
                txtCycleNum.setEnable("", true, -1);
                formView.setVisible(Boolean.TRUE, new String[]{"flexpmonths", FLEXP_HOUR, CYCLE_NUM, "comnobymonth", "comweekbymonth"});
                initMonthValue(planObj, startTime, status);
                updateCycleNumRangeByRepeatMode(59);
                break;
            // No repeat: the plan field is hidden and the cycle is locked.
            case NOREPEAT:
                //不显示
                txtCycleNum.setEnable("", false, -1);
                formView.setVisible(false, new String[]{"plan"});
                break;
            case DEFINE:
                // Switching to custom clears the plan unless a bind handler cleared the flag
                // first. The flag is then set back to true for later edits.
                if (callWithComboEdit) {
                    this.setModelValue("plan", "");
                }
                callWithComboEdit = true;
                formView.setVisible(Boolean.TRUE, new String[]{"plan"});
                formView.setEnable(Boolean.TRUE, new String[]{"plan"});
                txtCycleNum.setEnable("", false, -1);
                break;
            default:
                break;

        }
    }

    /**
     * Sends min 0 and max n to the cycle control as metadata. genDesc applies its own caps
     * separately.
     */
    private void updateCycleNumRangeByRepeatMode(int max) {
        Map<String, Object> itemStyle = new HashMap<>();
        itemStyle.put("max", max);
        itemStyle.put("min", 0);
        Map<String, Object> cycleNumStyle = new HashMap<>();
        cycleNumStyle.put("item", itemStyle);
        this.getView().updateControlMetadata(CYCLE_NUM, cycleNumStyle);
    }

    /**
     * 调整周期等界面显示
     */
    private void adjustByCron() {
        /**
         * 记录操作状态 add 新建 edit 编辑
         */
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // For records that are not new and have a plan, rebuilds the hour boxes and then the
        // mode-specific boxes from the stored cron.
        String repeatMode = (String) this.getModel().getValue(REPEAT_MODE);
        String cron = (String) this.getModel().getValue("plan");
        // New records have no stored cron to read, so only the init*Value defaults apply.
        if ((status != OperationStatus.ADDNEW) && (StringUtils.isNotEmpty(cron))) {
            String[] crons = cron.split(" ");
            if (crons.length >= 6) {
                String hourCron = crons[2];
                if (StringUtils.isNotEmpty(hourCron) && !HOUR.equalsIgnoreCase(repeatMode)) {
                    List<String> hoursList = null;
                    if (!StringUtils.equals("*", hourCron)) {
                        // The hour field is split on commas. "*" leaves the list null, so every
                        // hour box is cleared; "9,14" ticks exactly ckhour_09 and ckhour_14.
                        hoursList = Arrays.asList(hourCron.split(","));
                    }
                    for (int h = 0; h < 24; h++) {
                        String hour = h < 10 ? (CKHOUR_0 + h) : (CKHOUR + h);
                        this.getModel().beginInit();
                        if (hoursList != null && hoursList.contains(String.valueOf(h))) {
                            this.getModel().setValue(hour, "1");
                        } else {
                            this.getModel().setValue(hour, "0");
                        }
                        this.getModel().endInit();
                        this.getView().updateView(hour);
                    }
                }
                // Only month, week and year modes have further boxes to fill from the cron.
                adjustByCron(repeatMode, cron);
            }
        }
    }

    /**
     * 根据cron表达式，调整界面赋值
     *
     * @param repeatMode
     * @param cron
     */
    private void adjustByCron(String repeatMode, String cron) {
        // Parses the cron into field values and dispatches by mode. A parse failure is logged and
        // the form keeps its current values.
        boolean parseResult = true;
        Map<CronFieldName, Object> cronFieldValues = Collections.emptyMap();
        try {
            cronFieldValues = parseCron(cron);
        } catch (Exception e) {
            log.error(e);
            parseResult = false;
        }
        // Minute, hour and day modes are already covered by the hour boxes.
        if (parseResult) {
            switch (repeatMode) {
                case MONTH:
                    adjustByMonthMode(cronFieldValues);
                    break;
                case WEEK:
                    adjustByWeekMode(cronFieldValues);
                    break;
                case YEAR:
                    adjustByYearMode(cronFieldValues);
                    break;
                default:
                    break;
            }
        } else {
            log.info("cron解析失败");
        }
    }

    /**
     * Ticks exactly the weekday boxes found in the day-of-week candidates, with index week-1, so 2
     * ticks ckmon.
     */
    private void adjustByWeekMode(Map<CronFieldName, Object> cronFieldValues) {
        for (Map.Entry<CronFieldName, Object> it : cronFieldValues.entrySet()) {
            if (it.getValue() == null) {
                continue;
            }
            if (it.getKey() == CronFieldName.DAY_OF_WEEK) {
                Object[] filedValue = (Object[]) it.getValue();
                List<Integer> weeks = (List<Integer>) filedValue[0];
                for (int week = 1; week <= 7; week++) {
                    if (weeks.contains(week)) {
                        setModelValue(CKWEEK[week - 1], 1);
                    } else {
                        setModelValue(CKWEEK[week - 1], 0);
                    }
                }
            }
        }
    }

    /**
     * Fills the month boxes, day boxes and yearly nth/weekday combos. Entries come in EnumMap key
     * order, so the later of MONTH and DAY_OF_WEEK decides ckbyweek.
     */
    private void adjustByYearMode(Map<CronFieldName, Object> cronFieldValues) {
        for (Map.Entry<CronFieldName, Object> it : cronFieldValues.entrySet()) {
            if (it.getValue() == null) {
                continue;
            }
            if (it.getKey() == CronFieldName.DAY_OF_WEEK) {
                Object[] filedValue = (Object[]) it.getValue();
                List<Integer> weeks = (List<Integer>) filedValue[0];
                // With several weekdays, the last one ends up in the combos.
                for (Integer week : weeks) {
                    this.setModelValue(COM_WEEKBY_MONTH, week);
                    this.setModelValue(COM_WEEK, week);
                }
                // ckbyweek is ticked only when an nth (# or L) was parsed.
                if (!CollectionUtils.isEmpty(weeks) && filedValue[1] != null) {
                    this.setModelValue(CKBY_WEEK, true);
                }
                if (filedValue[1] == null) {
                    continue;
                }
                int nth = (int) filedValue[1];
                if (nth == -1) {
                    this.setModelValue(COMNOBY_MONTH, "L");
                    this.setModelValue(COMNO, "L");
                } else {
                    this.setModelValue(COMNOBY_MONTH, nth);
                    this.setModelValue(COMNO, nth);
                }
            } else if (it.getKey() == CronFieldName.MONTH) {
                // Any month list unticks ckbyweek before the boxes are set.
                List<Integer> months = (List<Integer>) it.getValue();
                if (!CollectionUtils.isEmpty(months)) {
                    this.setModelValue(CKBY_WEEK, false);
                }
                for (int month = 1; month <= 12; month++) {
                    if (months.contains(month)) {
                        this.setModelValue(CKMONTH[month - 1], 1);
                    } else {
                        this.setModelValue(CKMONTH[month - 1], 0);
                    }
                }
            } else if (it.getKey() == CronFieldName.DAY_OF_MONTH) {
                List<Integer> days = (List<Integer>) it.getValue();
                if (!CollectionUtils.isEmpty(days)) {
                    for (int day = 1; day <= 31; day++) {
                        if (days.contains(day)) {
                            this.setModelValue(CKDATE[day - 1], 1);
                        } else {
                            this.setModelValue(CKDATE[day - 1], 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * 按月重复状态下
     * 当cron中有月份日期解析，则对应日期所在界面应做勾选;
     * 日期解析为最后一日(L)，则勾选"最后一日";
     * 星期解析为第几个或最后一个星期，则切换到“按周”页签
     *
     * @param cronFieldValues
     */
    private void adjustByMonthMode(Map<CronFieldName, Object> cronFieldValues) {

        // Reverses the monthly cron into the form: day lists tick day boxes on the day page, a
        // lone -1 ticks last day, and an nth weekday fills the week combos and opens the week tab.
        for (Map.Entry<CronFieldName, Object> it : cronFieldValues.entrySet()) {
            if (it.getValue() == null) {
                continue;
            }
            if (it.getKey() == CronFieldName.DAY_OF_MONTH) {
                List<Integer> days = (List<Integer>) it.getValue();
                // -1 is the marker parseCron stores for an "L" day of month.
                if (!CollectionUtils.isEmpty(days) && days.size() == 1 && days.get(0) == -1) {
                    this.setModelValue("cklastday", 1);
                    this.setModelValue(COMBDORW, "d");
                    for (int day = 1; day <= 31; day++) {
                        this.setModelValue(CKDATE[day - 1], 0);
                    }
                } else if (!CollectionUtils.isEmpty(days)) {
                    this.setModelValue("cklastday", 0);
                    this.setModelValue(COMBDORW, "d");
                    for (int day = 1; day <= 31; day++) {
                        if (days.contains(day)) {
                            this.setModelValue(CKDATE[day - 1], 1);
                        } else {
                            this.setModelValue(CKDATE[day - 1], 0);
                        }
                    }
                }
            } else if (it.getKey() == CronFieldName.DAY_OF_WEEK) {
                Object[] filedValue = (Object[]) it.getValue();
                List<Integer> weeks = (List<Integer>) filedValue[0];
                for (Integer week : weeks) {
                    this.setModelValue("comweekbyweek", week);
                    this.setModelValue(COM_WEEK, week);
                }
                // Only an nth weekday switches to the week tab. A plain weekday list only fills
                // the combos.
                if (!CollectionUtils.isEmpty(weeks) && filedValue[1] != null) {
                    Tab tab = this.getControl("tabap");
                    tab.activeTab("tabweekpage");
                }
                if (filedValue[1] == null) {
                    continue;
                }
                int nth = (int) filedValue[1];
                if (nth == -1) {
                    this.setModelValue("comnobyweek", "L");
                    this.setModelValue(COMNO, "L");
                } else {
                    this.setModelValue("comnobyweek", nth);
                    this.setModelValue(COMNO, nth);
                }
            }
        }
    }

    /**
     * 解析cron的表达式
     *
     * @param cronexpress
     * @return
     */
    private Map<CronFieldName, Object> parseCron(String cronexpress) {
        // Builds a map from cron field to values: candidate lists for the time fields and day of
        // month, and an Object[] of {weekday candidates, nth} for day of week. DAY_OF_YEAR and
        // YEAR are skipped.
        CronParser cronParser = new CronParser(
                CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
        Cron cron = cronParser.parse(cronexpress);
        log.info("cron反解析 cronexpress={}", cronexpress);
        Map<CronFieldName, CronField> items = cron.retrieveFieldsAsMap();
        Map<CronFieldName, Object> cronFieldValues = new EnumMap<>(CronFieldName.class);
        for (Map.Entry<CronFieldName, CronField> it : items.entrySet()) {
            CronFieldName fieldName = it.getKey();
            CronField cronField = it.getValue();
            // Each field's candidates are generated over its Quartz range: months 1-12, minutes
            // and seconds 0-59, hours 0-23.
            if (fieldName == CronFieldName.MONTH) {
                cronFieldValues.put(fieldName,
                        FieldValueGeneratorFactory.forCronField(cronField).generateCandidates(1, 12));
            } else if (fieldName == CronFieldName.MINUTE) {
                cronFieldValues.put(fieldName,
                        FieldValueGeneratorFactory.forCronField(cronField).generateCandidates(0, 59));
            } else if (fieldName == CronFieldName.HOUR) {
                cronFieldValues.put(fieldName,
                        FieldValueGeneratorFactory.forCronField(cronField).generateCandidates(0, 23));
            } else if (fieldName == CronFieldName.SECOND) {
                cronFieldValues.put(fieldName,
                        FieldValueGeneratorFactory.forCronField(cronField).generateCandidates(0, 59));
            } else if (fieldName == CronFieldName.DAY_OF_MONTH) {
                // The day-of-month range starts at 0. An "L" expression makes candidate generation
                // fail, and the catch stores the list [-1] in its place.
                try {
                    cronFieldValues.put(fieldName,
                            FieldValueGeneratorFactory.forCronField(cronField).generateCandidates(0, 31));
                } catch (IllegalArgumentException e) {
                    // Other failing expressions put nothing in the map for day of month.
                    if (cronField.getExpression() instanceof On) {
                        if (((On) cronField.getExpression()).getSpecialChar().getValue() == SpecialChar.L) {
                            List<Integer> lastday = new ArrayList<>();
                            lastday.add(-1);
                            cronFieldValues.put(fieldName, lastday);
                        }
                    }
                }
            } else if (fieldName == CronFieldName.DAY_OF_WEEK) {
                // value[1] stays null for plain weekday lists, so callers can tell a list from an
                // nth weekday.
                Object[] value = new Object[2];
                try {
                    value[0] = FieldValueGeneratorFactory.forCronField(cronField).generateCandidates(1, 7);
                    value[1] = null;
                    cronFieldValues.put(fieldName, value);
                } catch (Exception e) {
                    if (!(cronField.getExpression() instanceof On)) {
                        throw e;
                    }
                    On dayofweekExpression = (On) cronField.getExpression();
                    SpecialChar weekSpecialChar = dayofweekExpression.getSpecialChar().getValue();
                    value = new Object[2];
                    // The special char is removed and candidates are generated from the bare
                    // weekday. value[1] is -1 for L and the # number for HASH, so "2#3" gives
                    // {[2], 3}.
                    if (weekSpecialChar == SpecialChar.L) {
                        On withoutL = new On(dayofweekExpression.getTime(),
                                new SpecialCharFieldValue(SpecialChar.NONE),
                                dayofweekExpression.getNth());
                        value[1] = -1;
                        value[0] = FieldValueGeneratorFactory.forCronField(new CronField(cronField.getField(), withoutL, cronField.getConstraints())).generateCandidates(1, 7);
                        cronFieldValues.put(fieldName, value);
                    } else if (weekSpecialChar == SpecialChar.HASH) {
                        On withoutSeq = new On(((On) cronField.getExpression()).getTime(),
                                new SpecialCharFieldValue(SpecialChar.NONE),
                                dayofweekExpression.getNth());
                        // getNth().getValue() is the number after #, as in the 3 of "2#3".
                        value[1] = dayofweekExpression.getNth().getValue();
                        value[0] = FieldValueGeneratorFactory.forCronField(new CronField(cronField.getField(), withoutSeq, cronField.getConstraints())).generateCandidates(1, 7);
                        cronFieldValues.put(fieldName, value);
                    } else {
                        throw e;
                    }
                }
            } else if (fieldName == CronFieldName.DAY_OF_YEAR) {
                continue;
            } else if (fieldName == CronFieldName.YEAR) {
                continue;
            } else {
                continue;
            }
        }
        return cronFieldValues;
    }


    /**
     * 获取主机IP地址
     *
     * @return
     */
    public static String getHostIpAddress() {
        // Returns the address from ZkConfig.getHostIpAddress as soon as an IPv4 interface address
        // exists and that value is not 127.0.0.1. The interface address itself is only checked for
        // its type.
        Enumeration<NetworkInterface> allNetInterfaces;
        try {
            allNetInterfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            log.error(e);
            return "127.0.0.1";
        }
        boolean hasGet = false;
        String ipStr = null;
        while (allNetInterfaces.hasMoreElements()) {
            NetworkInterface netInterface = allNetInterfaces.nextElement();
            Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress ip = addresses.nextElement();
                // Each IPv4 address triggers the same ZkConfig lookup. Only its result is
                // compared, not the address found.
                if (ip instanceof Inet4Address) {
                    ipStr = ZkConfig.getHostIpAddress();
                    if (!"127.0.0.1".equals(ipStr)) {
                        hasGet = true;
                        break;
                    }
                }
            }
            if (hasGet) {
                return ipStr;
            }
        }
        return ipStr;
    }

    /**
     * For new records, ticks the box of the start hour, so a start at 08:xx ticks ckhour_08.
     */
    private void initHourValue(DynamicObject planObj, Calendar startTime, OperationStatus status) {
        if (status == OperationStatus.ADDNEW) {
            // 初始化时勾选当前时间的几时
            int h = startTime.get(Calendar.HOUR_OF_DAY);
            String currentHour = h < 10 ? (CKHOUR_0 + h) : (CKHOUR + h);
            planObj.set(currentHour, "1");
            this.getView().updateView(currentHour);
        }
    }

    /**
     * For new records, ticks the start day, using index day-1.
     */
    private void initDayValue(DynamicObject planObj, Calendar startTime, OperationStatus status) {
        if (status == OperationStatus.ADDNEW) {
            int currentDay = startTime.get(Calendar.DAY_OF_MONTH);
            planObj.set(CKDATE[currentDay - 1], "1");
            this.getView().updateView(CKDATE[currentDay - 1]);
        }
    }

    /**
     * Calendar.MONTH is 0-based, so it indexes CKMONTH directly and January ticks ckjan.
     */
    private void initMonthValue(DynamicObject planObj, Calendar startTime, OperationStatus status) {
        if (status == OperationStatus.ADDNEW) {
            int currentMonth = startTime.get(Calendar.MONTH);
            planObj.set(CKMONTH[currentMonth], "1");
            this.getView().updateView(CKMONTH[currentMonth]);
        }
    }

    /**
     * Calendar.DAY_OF_WEEK is 1 for Sunday, so index week-1 matches CKWEEK and Sunday ticks cksun.
     */
    private void initWeekValue(DynamicObject planObj, Calendar startTime, OperationStatus status) {
        if (status == OperationStatus.ADDNEW) {
            int currentWeek = startTime.get(Calendar.DAY_OF_WEEK);
            planObj.set(CKWEEK[currentWeek - 1], "1");
            this.getView().updateView(CKWEEK[currentWeek - 1]);
        }
    }


    /**
     * 设置界面控件值
     *
     * @param key
     * @param value
     */
    private void setModelValue(String key, Object value) {
        // Every programmatic write in this class goes through this beginInit/setValue/endInit
        // sequence, followed by updateView to push the value to the client.
        this.getModel().beginInit();
        this.getModel().setValue(key, value);
        this.getModel().endInit();
        this.getView().updateView(key);
    }
}
