/*
 * Drives the edit form of an archive schedule scheme. It defaults the executor, opens a modal
 * schedule-plan form from the execution-plan field, and writes the returned plan id, description
 * and end time back to the model; if the scheme is already stored, it also writes them to its
 * table. It enforces the entry-row rules: no new row while a row lacks a config, no deleting the
 * last row, and duplicate configs picked in one batch are removed once the batch's last row
 * changes, with page-cache state carried across propertyChanged calls. Before operations it checks
 * archive enablement, whether the scheme is saved, whether its schedule is still running and
 * whether it is enabled; closing an unsaved scheme deletes the plan and job it created.
 */
package kd.bos.cbs.plugin.archive.edit;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.archive.ArchiveManager;
import kd.bos.archive.config.AccountEnable;
import kd.bos.archive.service.ArchiveService;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveScheduleUtils;
import kd.bos.cbs.plugin.tools.OperateLogUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.mvc.base.BaseModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 归档调度创建编辑页面.
 *
 */

public class ArchiveSchemaBaseEditPlugin extends AbstractFormPlugin implements ArchiveConstant {
    /**
     * # yyyyMMdd 日期.
     * # HHmmssSSS 时分秒毫秒数.
     */
    protected final SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd-HHmmssSSS");

    /**
     * Page-cache key set to "true" once any config change in the current batch duplicates an
     * earlier row; it is reset to "false" when the batch's last row is handled.
     */
    private static final String EXIST_SAME_CONFIG = "existSameConfig";

    /**
     * Page-cache key holding the entry row count captured at the first config change of a batch;
     * the batch ends when the row at that count minus one changes.
     */
    private static final String ROW_COUNT = "rowCount";

    /**
     * Page-cache key holding the row index of the first config change in a batch; on a duplicate,
     * rows from the last index down to this one are deleted.
     */
    private static final String MIN_ROW_INDEX = "minRowIndex";

    /**
     * click and beforeItemClick only act on these two keys, so both listeners must stay
     * registered.
     */
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("execplan");
        addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IBillModel billModel = (IBillModel) this.getModel();
        // The executor set here is passed to the schedule form as its executor parameter when a
        // new plan is created from click.
        billModel.setValue("executor", RequestContext.get().getUserId());
    }

    @Override
    public void afterBindData(EventObject e) {
        long id = (Long) getModel().getDataEntity().getPkValue();
        // id为0做保护.
        if (id != 0L && !ArchiveManager.get().checkScheduleEnd(id)) {
            DynamicObjectCollection entryList = (DynamicObjectCollection) getModel().getValue("entryentity");
            for (int i = 0; i < entryList.size(); ++i) {
                this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"config"});
            }
        }
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // 设置任务.
        if ("execplan".equals(key)) {
            IBillModel billModel = (IBillModel) this.getModel();
            // 未保存归档调度实例时也可设置调度任务，因此需要提前生成id.
            long id = (Long) billModel.getValue("id");
            // A new unsaved scheme has id 0, so a global id is generated and set now; the task
            // parameters depend on it, and beforeClosed later uses it to tell whether the scheme
            // was ever saved.
            if (StringUtils.isBlank(id) || id == 0L) {
                id = DB.genGlobalLongId();
                billModel.getDataEntity().set("id", id);
            }
            BillShowParameter parameter = new BillShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("bos_cbs_archi_sch");

            // 调度任务是否存在.
            String scheduleId = (String) billModel.getValue("scheduleplanid");
            // With a plan id the schedule form opens in edit mode on that plan; otherwise it opens
            // in add mode with the parameters needed to create a plan and task bound to this
            // scheme.
            if (StringUtils.isNotEmpty(scheduleId)) {
                // 调度id不为空，打开调度页面，可查看任务.
                parameter.setCustomParam("schplanid", scheduleId);
                parameter.setStatus(OperationStatus.EDIT);
            } else {
                // 调度id为空，新增状态打开调度页面，可新建任务.
                parameter.setStatus(OperationStatus.ADDNEW);
                // The task gets the scheme id as JSON, e.g. {"ArchiveSchemaId":123}, and its task
                // number is getPrefix() followed by the id's creation time formatted by SDF.
                Map<String, Object> map = new HashMap<>(1);
                map.put("ArchiveSchemaId", id);
                String idJson = new JSONObject(map).toJSONString();
                parameter.setCustomParam("paramjsonstr", idJson);
                // 指定任务类.
                parameter.setCustomParam("taskclassname", "kd.bos.cbs.plugin.archive.task.ArchiveTask");
                // 任务配置的taskdefineid.
                parameter.setCustomParam("taskdefineid", "2145XJVI2N49");
                // 调度名称.
                parameter.setCustomParam("schedulename",
                        ResManager.loadKDString("归档调度创建计划", "ArchiveSchemaEditPlugin_0", "bos-cbs-plugin", new Object[0]));
                // 任务名称.
                parameter.setCustomParam("taskname",
                        ResManager.loadKDString("归档调度后台自动创建作业", "ArchiveSchemaEditPlugin_1", "bos-cbs-plugin", new Object[0]));

                // 调度前缀编码 + id创建时间生成唯一号.
                parameter.setCustomParam("tasknumber", this.getPrefix() + SDF.format(ID.getCreateTime(id)));
                // 任务所属应用.
                parameter.setCustomParam("taskappnumber", "bos");
                // 执行用户.
                DynamicObject executor = (DynamicObject) billModel.getValue("executor");
                // The executor is passed only when set; afterCreateNewData fills it for new
                // schemes.
                if (executor != null) {
                    parameter.setCustomParam("executor", executor.get("id"));
                }
            }
            // 是否有分配权限.
            parameter.setHasRight(true);
            parameter.setCustomParam("frombiz", "true");
            // The modal's return data is handled in closedCallBack under the action id
            // "scheduleReturn".
            parameter.setCloseCallBack(new CloseCallBack(this, "scheduleReturn"));
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("800");
            styleCss.setHeight("700");
            parameter.getOpenStyle().setInlineStyleCss(styleCss);
            this.getView().showForm(parameter);
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Adding a row is refused while any row has no config or a config without masterid, so
        // rows get filled one at a time.
        if ("advconbar_add".equals(key)) {
            IDataModel model = this.getModel();
            int rowCount = model.getEntryRowCount("entryentity");
            for (int i = 0; i < rowCount; i++) {
                DynamicObject configBefore = (DynamicObject) model.getValue("config", i);
                if (configBefore == null || configBefore.get("masterid") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先录入当前行数据再新增行。",
                            "ArchiveSchemaBaseEditPlugin_0", "bos-cbs-plugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        } else if ("advconbar_delete".equals(key)) {
            IDataModel model = this.getModel();
            int rowCount = model.getEntryRowCount("entryentity");
            // Deleting is refused when one row or none remains, keeping at least one rule row.
            if (rowCount <= 1) {
                this.getView().showTipNotification(ResManager.loadKDString("单据体不能为空。",
                        "ArchiveSchemaBaseEditPlugin_1", "bos-cbs-plugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * 获取任务编码前缀.
     */
    private String getPrefix() {
        // The prefix is chosen by runtime subclass; this base class and any other subclass fall
        // back to the schedule prefix.
        if (this instanceof ArchiveSchemaEditPlugin) {
            return "ARCHIVE_SCH_";
        }
        if (this instanceof ArchiveSchemaCleanEditPlugin) {
            return "ARCHIVE_CLN_";
        }
        if (this instanceof ArchiveSchemaSyncEditPlugin) {
            return "ARCHIVE_SYN_";
        }
        return "ARCHIVE_SCH_";
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        IDataModel model = this.getModel();
        // Marks the model unchanged so that closing does not ask to save.
        model.setDataChanged(false);
        Object id = model.getValue("id");
        Object scheduleId = model.getValue("scheduleplanid");
        // A plan id without a stored scheme row means click created a plan for a scheme that was
        // never saved, so the plan and the job it references are deleted.
        if (StringUtils.isNotBlank(scheduleId)) {
            boolean isExist = QueryServiceHelper.exists("bos_cbs_archi_schema", id);
            if (!isExist) {
                // 方案未保存时，删除已创建的调度计划及作业.
                DynamicObject dynamicObject =
                        QueryServiceHelper.queryOne("sch_schedule", "job",
                                new QFilter("id", "=", scheduleId).toArray());
                // The job id was read from the plan row before the plan is deleted, since the job
                // is found only through that row.
                DeleteServiceHelper.delete(EntityMetadataCache
                        .getDataEntityType("sch_schedule"), new Object[] {scheduleId});
                if (Objects.nonNull(dynamicObject)) {
                    DeleteServiceHelper.delete(EntityMetadataCache
                            .getDataEntityType("sch_job"), new Object[] {dynamicObject.get("job")});
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object retData = closedCallBackEvent.getReturnData();
        // Only the schedule form's return with data is handled; closing it without data changes
        // nothing here.
        if (retData != null && "scheduleReturn".equals(actionId)) {
            // 执行计划有信息, 设置执行计划内容和id.
            IDataModel model = this.getModel();
            if (retData != null) {
                DynamicObject scheduleInfo = (DynamicObject) retData;
                if (scheduleInfo != null) {
                    Date endTime = scheduleInfo.getDate("endtime");
                    String schNumber = scheduleInfo.getString("number");
                    String scheduleId = (String) scheduleInfo.get("schplanid");
                    model.setValue("scheduleplanid", scheduleId);
                    String txtDesc = (String) scheduleInfo.get("txtdesc");
                    // 超过153个字符时截断并以省略号结尾.
                    if (StringUtils.isNotEmpty(txtDesc) && txtDesc.length() > 153) {
                        // Example: a 200-character description becomes its first 150 characters
                        // plus "...", 153 in all; a description of up to 153 characters stays
                        // whole.
                        txtDesc = txtDesc.substring(0, 150) + "...";
                    }
                    this.getModel().setValue("execplan", txtDesc);
                    this.getModel().setValue("endtime", endTime);
                    this.getModel().setValue("number", schNumber);
                    // 任务ID.
                    Object id = model.getValue("id");
                    // DB里面是否存在,存在返回true,不存在返回false.
                    boolean isExist = QueryServiceHelper.exists("bos_cbs_archi_schema", id);
                    // For a stored scheme the description and end time are also written straight
                    // to the table, so they hold without saving again; an unsaved scheme keeps
                    // them only in the model.
                    if (isExist) {
                        String updateSql = "update t_cbs_archi_schema set fexecplan = ?, fendtime = ? where fid = ?";
                        Object[] params = {txtDesc, endTime, id};
                        DB.execute(DBRoute.base, updateSql, params);
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // A multi-row pick sets config on several rows one after another, each firing this method,
        // so the page cache carries batch state between the calls.
        if ("config".equals(propertyName)) {
            // 获取行号.
            IPageCache pageCache = this.getPageCache();

            IDataModel model = this.getModel();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // 以第一次赋值的行为基准点.
            String minRowIndexCache = pageCache.get(MIN_ROW_INDEX);
            // Only the first call of a batch records its row index, which becomes the lower bound
            // of the rows deleted later.
            if (StringUtils.isEmpty(minRowIndexCache)) {
                String rowIndexStr = String.valueOf(rowIndex);
                pageCache.put(MIN_ROW_INDEX, rowIndexStr);
                minRowIndexCache = rowIndexStr;
            }

            int rowCount = model.getEntryRowCount("entryentity");
            // 用于行基准值比较.
            String rowCountCache = pageCache.get(ROW_COUNT);
            // The row count is captured once per batch, so rows added during the batch do not move
            // its end point.
            if (StringUtils.isEmpty(rowCountCache)) {
                String rowCountStr = String.valueOf(rowCount);
                pageCache.put(ROW_COUNT, rowCountStr);
                rowCountCache = rowCountStr;
            }

            DynamicObject dataEntity = e.getChangeSet()[0].getDataEntity();
            DynamicObject archiveConfig = (DynamicObject) dataEntity.get(propertyName);
            // An empty config is never compared; a duplicate only raises the flag, and deletion
            // waits for the batch to end.
            if (archiveConfig != null && this.hasSameConfig(rowIndex)) {
                pageCache.put(EXIST_SAME_CONFIG, "true");
            }

            int fromRowCountCache = Integer.parseInt(rowCountCache);
            // 到最后一行变化时才统一删除重复配置的行.
            if (rowIndex == fromRowCountCache - 1) {
                String existConfig = pageCache.get(EXIST_SAME_CONFIG);
                if (existConfig != null && Boolean.parseBoolean(existConfig)) {
                    int fromMinRowIndexCache = Integer.parseInt(minRowIndexCache);
                    for (int i = rowIndex; i >= fromMinRowIndexCache; i--) {
                        model.deleteEntryRow("entryentity", i);
                    }
                    this.getView().showTipNotification(
                            ResManager.loadKDString("存在相同配置,请重新选择。",
                                    "ArchiveDispatcherEditPlugin_1", "bos-cbs-plugin", new Object[0]));
                }
                // Clearing all three keys makes the next change start a new batch, whether or not
                // rows were deleted.
                pageCache.put(EXIST_SAME_CONFIG, "false");
                pageCache.put(ROW_COUNT, "");
                pageCache.put(MIN_ROW_INDEX, "");
            }
        }
    }

    // 判断是否有相同配置.
    private boolean hasSameConfig(int rowIndex) {
        // Compares by masterid against earlier rows only, so the first occurrence of a config
        // stays and later ones count as duplicates; the caller has already checked that this row's
        // config is not null.
        IDataModel model = this.getModel();
        DynamicObject dyObj = (DynamicObject) model.getValue("config", rowIndex);
        Long configId = (Long) dyObj.get("masterid");
        for (int i = 0; i < rowIndex; i++) {
            // 与前面的行进行对比.
            DynamicObject configBefore = (DynamicObject) model.getValue("config", i);
            Long configBeforeId = configBefore == null ? null : (Long) configBefore.get("masterid");
            if (configBeforeId != null && configBeforeId.compareTo(configId) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * When archiving is not enabled, shows a tip, cancels the operation and returns false so that
     * the caller stops its own checks.
     */
    protected boolean validateArchiveEnable(BeforeDoOperationEventArgs e) {
        if (!AccountEnable.isAccountEnable()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先开启数据归档配置。",
                    "ArchiveDispatcherEditPlugin_6", "bos-cbs-plugin", new Object[0]));
            e.setCancel(true);
            return false;
        }
        return true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate) e.getSource();
        String operateKey = op.getOperateKey();
        IFormView view = this.getView();
        IDataModel model = getModel();
        long id = (Long) model.getDataEntity().getPkValue();
        // 启用、禁用.
        if ("enable".equals(operateKey) || "disable".equals(operateKey)) {
            if (!validateArchiveEnable(e)) {
                return;
            }

            if (!ORM.create().exists("bos_cbs_archi_schema", model.getDataEntity().getPkValue())) {
                view.showTipNotification(
                        ResManager.loadKDString("请先保存数据。", "ArchiveDispatcherEditPlugin_4", "bos-cbs-plugin", new Object[0]));
                e.setCancel(true);
                return;
            }
        } else if ("newentry".equalsIgnoreCase(operateKey) || "deleteentry".equalsIgnoreCase(operateKey)) {
            // Adding or deleting entries is refused while checkScheduleEnd reports that the
            // schedule has not ended.
            if (!ArchiveManager.get().checkScheduleEnd(id)) {
                view.showTipNotification(ResManager.loadKDString("调度任务正在运行，不允许操作。",
                        "ArchiveDispatcherEditPlugin_14", "bos-cbs-plugin", new Object[0]));
                e.setCancel(true);
            }
        }
        // 手工执行.
        else if ("execute".equalsIgnoreCase(operateKey)) {
            // 提交任务变更.
            ArchiveService.get().submitChangeTask(operateKey);
            String enable = (String) model.getValue("enable");
            // 启用状态为0 不能手工执行.
            if (Objects.equals("0", enable)) {
                view.showTipNotification(ResManager.loadKDString("请先启用该调度计划。",
                        "ArchiveDispatcherEditPlugin_9", "bos-cbs-plugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            // Runs the scheme now, then shows a success tip and logs the run with the scheme
            // number and the entity's zh_CN display name.
            ArchiveScheduleUtils.execute(model.getDataEntity().getPkValue());
            // 提示用户调度任务已执行去调度运行日志中查.
            getView().showSuccessNotification(ResManager.loadKDString("调度作业已执行，请稍后查询运行日志列表。",
                    "ArchiveDispatcherEditPlugin_10", "bos-cbs-plugin", new Object[0]));
            String entityDisplayName = ((BaseModel) this.getModel()).getMainEntityType().getDisplayName().get("zh_CN");
            // 单据编码.
            String number = (String) model.getDataEntity().get("number");
            String opName =
                    ResManager.loadKDString("手工执行", "ArchiveSchemaBaseEditPlugin_2", "bos-cbs-plugin", new Object[0]);
            // The two placeholders are filled in order with the scheme number and the display
            // name.
            String opDesc = ResManager.loadKDString("编码：%1s，%2s手工执行成功。", "ArchiveSchemaBaseEditPlugin_3",
                    "bos-cbs-plugin", new Object[0]);
            this.recordLog(opName, String.format(opDesc, number, entityDisplayName), getModel().getDataEntityType().getName());
        }

        // Enable reaches this point only after passing the checks above, and also needs a plan id
        // and at least one entry row; a missing plan is reported first.
        if ("enable".equals(operateKey)) {
            String value = (String) model.getValue("scheduleplanid");
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            if (StringUtils.isEmpty(value)) {
                this.getView().showTipNotification(ResManager.loadKDString("执行计划不能为空。",
                        "ArchiveDispatcherEditPlugin_12", "bos-cbs-plugin", new Object[0]));
                e.setCancel(true);
            } else if (CollectionUtils.isEmpty(entryEntity)) {
                this.getView().showTipNotification(ResManager.loadKDString("归档规则不能为空。",
                        "ArchiveDispatcherEditPlugin_13", "bos-cbs-plugin", new Object[0]));
                e.setCancel(true);
            }
        }
    }

    /**
     * Logs under the current organization, with the form number given by the caller.
     */
    public void recordLog(String opName, String opDesc, String formNumber) {
        OperateLogUtil.insertSimpleOperateLog(this.getView(), formNumber, opName, opDesc,
                RequestContext.get().getOrgId());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IDataModel model = this.getModel();
        String operateKey = args.getOperateKey();
        // 获取调度计划.
        PlanInfo planInfo = ArchiveScheduleUtils.getPlanInfo((String) model.getValue("scheduleplanid"));
        // 启用后直接执行一次.
        if ("enable".equals(operateKey)
                && Objects.nonNull(planInfo)) {
            // 重复方式为：不重复.
            if (planInfo.getRepeatMode() == RepeatModeEnum.NONE) {
                ArchiveScheduleUtils.execute(model.getDataEntity().getPkValue());
            }
        }
    }

}
