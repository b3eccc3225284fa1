/*
 * Edits the fast index settings of a sharded entity and starts the index migration task that
 * applies them. The form opens with a "shardEntityInfoMap" custom parameter. Clicking the fast
 * index field opens a modal field picker, and its returned value is written back into the model.
 * Enabling first asks for confirmation, then runs the "enable" operation. beforeDoOperation checks
 * the config, takes and releases a sharding lock, and puts the log, previous value and read/write
 * mark into the model. afterDoOperation reads those values on success to create the task record,
 * update the shard config and open the task form.
 */
package kd.bos.cbs.plugin.sharding.edit;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.cbs.plugin.sharding.common.util.ShardingStrategyFormUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.instance.Instance;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.NetAddressUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.enums.ShardFastIndexStatusEnum;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.enums.ShardTaskWarningStatusEnum;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.service.ShardTaskService;

/**
 * 分表快速索引配置动态表单插件
 */
public class ShardingFastIndexEditPlugin extends AbstractFormPlugin implements Const {

    @Override
    public void registerListener(EventObject e) {
        // Toolbar buttons are handled in itemClick and clicks on the fast index field in click;
        // without these registrations neither handler is called.
        addItemClickListeners("toolbarap");
        addClickListeners("fastindex");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        // The caller must pass shardEntityInfoMap with a "config" entry; when that entry is null
        // the form refuses new data by showing a message and closing itself.
        JSONObject map = (JSONObject) view.getFormShowParameter().getCustomParam("shardEntityInfoMap");
        Object configPK = map.get("config");
        if (Objects.isNull(configPK)) {
            view.showMessage(ResManager.loadKDString("只有分表单据才可新增，请从分片配置进入。",
                "ShardingFastIndexEditPlugin_0", "bos-cbs-plugin", new Object[0]));
            view.close();
        }
    }

    @Override
    public void click(EventObject evt) {
        Control evtSource = (Control) evt.getSource();
        String key = evtSource.getKey();
        if ("fastindex".equals(key)) {
            // The same map received from the caller is reused, with the current field value under
            // "indices" and a "selectIndices" flag added, so the picker gets the entity info and
            // the current selection in one parameter.
            JSONObject shardEntityInfoMap = (JSONObject) this.getView().getFormShowParameter().getCustomParam("shardEntityInfoMap");
            shardEntityInfoMap.put("indices", this.getModel().getValue("fastindex"));
            shardEntityInfoMap.put("selectIndices", "true");
            FormShowParameter fsp = new FormShowParameter();
            fsp.setCaption(ResManager.loadKDString("设置快速索引字段", "ShardingParamsEditPlugin_1", "bos-cbs-plugin", new Object[0]));
            fsp.setFormId("bos_cbs_shard_fields");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.getCustomParams().put("shardEntityInfoMap", shardEntityInfoMap);
            // This callback id is matched in closedCallBack, which copies the picker's returned
            // value into the fastindex field.
            fsp.setCloseCallBack(new CloseCallBack(this, "FIELDS_FORM_CALL_BACK"));
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        String itemKey = evt.getItemKey();
        if ("bar_enable".equals(itemKey)) {
            // Enabling is offered only when XDB sharding is on; the confirmation carries the id
            // "enableIndexMoving", which confirmCallBack checks before acting.
            if (DB.isXDBEnable()) {

                String confirmTip = ResManager.loadKDString("启用过程中表单读写操作会被锁定，业务将无法进行操作，是否确认？", "ShardingConfigEditPlugin_0", "bos-cbs-plugin", new Object[0]);
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("enableIndexMoving");
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
            } else {
                this.getView().showMessage(ResManager.loadKDString("请先开启水平分表配置。", "ShardingConfigEditPlugin_2", "bos-cbs-plugin", new Object[0]));
            }
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes answer to the "enableIndexMoving" dialog continues. The change task is
        // submitted for the entity before the "enable" operation is invoked, and that operation
        // then passes through beforeDoOperation and afterDoOperation.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes && messageBoxClosedEvent.getCallBackId().equals("enableIndexMoving")) {
            ShardTaskService.get().submitChangeTask((String) this.getModel().getValue("entitynumber"));
            this.getView().invokeOperation("enable");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        IDataModel model = this.getModel();
        String actionId = closedCallBackEvent.getActionId();
        Object retData = closedCallBackEvent.getReturnData();
        // A form closed without return data, such as a cancelled picker, leaves the model
        // unchanged for both callback ids.
        if (retData == null) {
            return;
        }
        switch (actionId) {
            case "FIELDS_FORM_CALL_BACK":
                model.setValue("fastindex", retData);
                break;
            case "TASK_FORM_CALL_BACK":
                // When the migration task form closes with data, the operation refreshes this form
                // so it shows the state that the task changed.
                this.getView().invokeOperation("refresh");
                break;
            default:
                return;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs be) {

        FormOperate op = (FormOperate) be.getSource();
        String operateKey = op.getOperateKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // The checks run in a fixed order, and any failure cancels the save with a message. Only
        // failures found after the sharding lock is taken must release it.
        if ("enable".equals(operateKey)) {

            String entityNumber = (String) model.getValue("entitynumber");
            ShardConfigEntity shardConfigEntity = ShardConfigRepository.get().loadConfig(entityNumber);
            // With no shard config for the entity the migration-status check is skipped and
            // validation continues.
            if (shardConfigEntity != null) {
                ShardConfigStatusEnum configStatus = shardConfigEntity.getConfigstatus();
                if (ShardConfigStatusEnum.MOVEINDEX == configStatus) {
                    view.showMessage(ResManager.loadKDString("索引迁移中，请检查分片配置或索引迁移记录。", "ShardingFastIndexEditPlugin_4", "bos-cbs-plugin", new Object[0]));
                    be.setCancel(true);
                    return;
                }
            }


            Object pkValue = ((DynamicObject) model.getValue("config")).getPkValue();
            // Loads any existing fast index record for the same config and entity. On a first
            // enable it is null, so lastFastIndex is null and the later record checks are skipped.
            DynamicObject fastIndexConfig = BusinessDataServiceHelper.loadSingle("bos_cbs_shard_fast_index", "fastindex,lastfastindex,operationlog,status",
                    new QFilter("config", "=", pkValue).and("entitynumber", "=", entityNumber).toArray());
            String lastFastIndex = fastIndexConfig == null ? null : fastIndexConfig.getString("fastindex");
            String fastIndex = (String) model.getValue("fastindex");
            // The new value is compared against the previously saved one; a rejected combination
            // stops the operation before any lock is taken.
            if (!XDBManagerUtil.validateFastIndexConfigurable(fastIndex, lastFastIndex)) {
                view.showMessage(ResManager.loadKDString("快速索引已设置，请重新选择。",
                    "ShardingFastIndexEditPlugin_3", "bos-cbs-plugin", new Object[0]));
                be.setCancel(true);
                return;

            }
            // A null result counts as failure, the same as false. From here on the lock is held,
            // so every later exit calls releaseShardingConfigLock.
            Boolean lockValid = ShardingStrategyFormUtils.shardingLock("config", entityNumber);
            if (lockValid == null || !lockValid) {
                view.showMessage(ResManager.loadKDString("配置已被操作，请先检查配置的正确性。",
                    "ShardingConfigEditPlugin_7", "bos-cbs-plugin", new Object[0]));
                be.setCancel(true);
                return;
            }
            if (fastIndexConfig != null) {
                String fastIndexStatus = (String) fastIndexConfig.get("status");
                // A record whose status is still ENABLING has a migration in progress, so a second
                // enable would overlap with it.
                if (Objects.nonNull(fastIndexStatus) && ShardFastIndexStatusEnum.ENABLING.getKey().equals(fastIndexStatus)) {
                    view.showMessage(ResManager.loadKDString("快速索引配置启用中，请等待迁移完成。",
                        "ShardingFastIndexEditPlugin_2", "bos-cbs-plugin", new Object[0]));
                    be.setCancel(true);
                    ShardingStrategyFormUtils.releaseShardingConfigLock();
                    return;
                }
                /*
                检查同实体配置下是否有在执行归档操作的实体
                 */
                String selectFields = "status,operationlog";
                // Looks for an archive record of the same config and entity that is in the
                // enabling state; any match blocks the enable until that migration ends.
                QFilter qFilter = new QFilter("configid", "=", pkValue)
                        .and("entitynumber", "=", entityNumber).and("status", "=", ShardFastIndexStatusEnum.ENABLING.getKey());
                DynamicObject archiConfig = BusinessDataServiceHelper.loadSingle("bos_cbs_shard_archi"
                        , selectFields, qFilter.toArray());
                if (archiConfig != null) {
                    view.showMessage(ResManager.loadKDString("分表归档启用中，请等待迁移完成。",
                            "ShardingConfigEditPlugin_46", "bos-cbs-plugin", new Object[0]));
                    be.setCancel(true);
                    ShardingStrategyFormUtils.releaseShardingConfigLock();
                    return;
                }
            }

            // The local IP and the request context identify where and for whom the change was made
            // in the log entry below.
            String ip = NetAddressUtils.getLocalIpAddress();
            // 日志记录修改前的分表配置以及修改记录
            RequestContext rc = RequestContext.get();
            // 获取当前时间
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Arguments are positional: 1 time, 2 old value, 3 new value, 4 instance id, 5 IP, 6
            // entity, 7 account, 8 tenant. When no previous record exists, position 2 is the empty
            // string, so the entry reads "from 【】 to 【new】".
            String operationLog = String.format(
                    ResManager.loadKDString(
                            "%1$s -> fast index field from 【%2$s】 to 【%3$s】 , instance=%4$s@%5$s，entity=%6$s，account=%7$s，tenant=%8$s.",
                            "ShardingFastIndexEditPlugin_1", "bos-cbs-plugin", new Object[0]),
                    sdf.format(new Date()), lastFastIndex == null ? "" : lastFastIndex, fastIndex, Instance.getInstanceId(), ip, entityNumber,
                    rc.getAccountId(), rc.getTenantId());
            // 修改fast index表中的status标志为启用中
            model.setValue("status", ShardFastIndexStatusEnum.ENABLING.getKey());
            // 保存操作日志
            String opLogLoad = fastIndexConfig == null ? null : fastIndexConfig.getString("operationlog");
            // The new entry is combined with the log already stored on the record, which is null
            // on a first enable, so earlier changes stay in the log.
            operationLog = ShardingStrategyFormUtils.getSpliceOperationLog(opLogLoad, operationLog);
            model.setValue("operationlog", operationLog);
            // 保存上一次的最新值，以备回退
            model.setValue("lastfastindex", lastFastIndex);
            // Read/write on the entity's table is limited before the operation saves; the
            // returned mark is kept in the model so afterDoOperation can write it onto the
            // config. This line runs whether or not a fast index record already exists.
            String rwMark = ShardingManager.get().notifyLimitTableRW(ORMConfiguration.innerGetDataEntityType(entityNumber, null).getAlias(), false);
            // The mark is stored in the model because it is needed after the save, when
            // afterDoOperation writes it onto the shard config.
            model.setValue("rwmark", rwMark);
            // The lock is released once the model holds every value the save needs, before the
            // operation itself runs.
            ShardingStrategyFormUtils.releaseShardingConfigLock();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs ae) {
        FormOperate op = (FormOperate) ae.getSource();
        String operateKey = op.getOperateKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // All follow-up work runs only for a successful enable. A failed or result-less operation
        // creates no task and leaves the config status as it was.
        if ("enable".equals(operateKey) && ae.getOperationResult() != null && ae.getOperationResult().isSuccess()) {
            // 启用后，将创建一个迁移索引任务
            /*
             * 同时向数据库插入一条新的Task记录任务
             * 任务状态为未执行
             */
            DynamicObject dynamicObject = BusinessDataServiceHelper
                    .newDynamicObject("bos_cbs_shard_task");
            // 配置表对象
            dynamicObject.set("config", model.getDataEntity().getPkValue());
            // 启用的任务类型一定为索引迁移
            dynamicObject.set("tasktype", ShardTaskTypeEnum.MOVEINDEX.getKey());
            // 启用的任务阶段一定为集群阻塞阶段
            dynamicObject.set("tasknode", ShardTaskNodeEnum.CLUSTERTBLOCK.getKey());
            // 初始任务状态一定为未执行
            dynamicObject.set("taskstatus", ShardTaskStatusEnum.UNEXECUTED.getKey());
            // 警告状态为正常
            dynamicObject.set("warningstatus", ShardTaskWarningStatusEnum.NORMAL.getKey());
            // 任务对应实体
            dynamicObject.set("entitynumber", model.getValue("entitynumber"));
            // 任务创建时间
            dynamicObject.set("createtime", new Date());
            // 分表任务版本为2
            dynamicObject.set("version", 2);
            // The host IP is recorded on the task only in dev mode.
            if (XDBConfig.get().isDevMode()) {
                // 任务主机ip
                String ip = NetAddressUtils.getLocalIpAddress();
                dynamicObject.set("host", ip);
            }
            dynamicObject.set("fastindex", model.getValue("fastindex"));
            dynamicObject.set("lastfastindex", model.getValue("lastfastindex"));
            // The returned array holds the saved objects. Its first element supplies the primary
            // key used below to open the task form.
            Object[] save = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            String rwMark = (String) model.getValue("rwmark");
            // 对应实体的配置状态改为索引迁移中
            DynamicObject config = (DynamicObject) model.getValue("config");
            // The cast requires the config's primary key to be a long.
            long configId = (long) config.getPkValue();
            // 设置rwmark标志
            ShardConfigRepository.get().setConfigRWmark(configId, rwMark, ShardConfigStatusEnum.ENABLE);
            // With the config marked MOVEINDEX, a later enable stops at the first check in
            // beforeDoOperation until the migration changes that status.
            ShardConfigRepository.get().setConfigstatus(configId, ShardConfigStatusEnum.ENABLE, ShardConfigStatusEnum.MOVEINDEX);
            // refresh
            view.invokeOperation("refresh");
            // If the save returned nothing, the task form is not opened, but the refresh above has
            // already run.
            if (save.length > 0) {
                Object taskPkValue = ((DynamicObject) save[0]).getPkValue();
                // 打开迁移索引任务单据
                BillShowParameter bsp = new BillShowParameter();
                bsp.setStatus(OperationStatus.EDIT);
                bsp.setFormId("bos_cbs_shard_task");
                bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                bsp.setPkId(taskPkValue);
                // Closing the task form calls closedCallBack with this id, which refreshes this
                // form.
                bsp.setCloseCallBack(new CloseCallBack(this, "TASK_FORM_CALL_BACK"));
                bsp.setCaption(ResManager.loadKDString("索引迁移任务", "ShardingConfigShowTaskEditPlugin_0", "bos-cbs-plugin", new Object[0]));
                view.showForm(bsp);
            }
        }
    }
}
