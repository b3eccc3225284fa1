/*
 * Guards operations on the archive-config list and logs the ones that succeed. The list shows only
 * records whose moving type is the archive key, and the license group is checked before the form
 * opens. beforeDoOperation cancels an operation in four cases: an editing-style key while
 * archiving is not enabled; a disable or delete that touches a config still running in a
 * background schedule; a delete of a config referenced by clean schemas or schedules; or an enable
 * of a config without a group. afterDoOperation then writes an operate log that pairs each
 * successful id with its bill number.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveManager;
import kd.bos.archive.config.AccountEnable;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveOperateLog;
import kd.bos.cbs.plugin.archive.common.util.BasedataRefValidator;
import kd.bos.cbs.plugin.tools.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.service.ActionUtil;

public class ArchiveConfigListPlugin extends AbstractListPlugin implements ArchiveConstant {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseUtils.checkPerformGroup(e,"CBS_ARCHIVE");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Added to whatever filters the base list already set, so only archive-type configs appear
        // and other moving types stay hidden.
        e.getQFilters().add(new QFilter("movingtype","=",ArchiveConfigMovingTypeEnum.ARCHIVE.getKey()));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        String operateKey = op.getOperateKey();
        // Any of these five keys is refused while AccountEnable reports archiving off; delete is
        // not in this set, so it reaches the checks below even with archiving disabled.
        if(("modify".equals(operateKey) || "new".equals(operateKey) || "disable".equals(operateKey) || "enable".equals(operateKey) || "execute".equals(operateKey))
                && !AccountEnable.isEnable()){
            this.getView().showTipNotification(ResManager.loadKDString("归档功能未启用。",  "ArchiveDataBaseTreeListPlugin_6",
                    "bos-cbs-plugin",new Object[0]));
            e.setCancel(true);
            // Returning after the cancel skips the later checks, so only this one notification is
            // shown.
            return;
        }
        if ("disable".equals(operateKey) || "delete".equals(operateKey)) {
            ListSelectedRowCollection listSelectedData = e.getListSelectedData();
            // Collects the numbers of every selected config that has not ended, so all of them are
            // named in a single tip instead of one tip per row.
            List<String> runningNumberList = new ArrayList<>(listSelectedData.size());
            for (ListSelectedRow selectedRow : listSelectedData) {
                Long id = (Long)selectedRow.getPrimaryKeyValue();
                // A false result from checkConfigEnd is treated as the config still running in a
                // background schedule.
                if (!ArchiveManager.get().checkConfigEnd(id)) {
                    runningNumberList.add(selectedRow.getNumber());
                }
            }
            if (!runningNumberList.isEmpty()) {
                // Example: rows numbered C01 and C03 still running produce the text C01,C03 in the
                // tip.
                String runningNumbers = ActionUtil.joinArray(runningNumberList.toArray(new String[0]), ",");
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s配置正在后台调度任务中运行，不允许操作。", "ArchiveConfigListPlugin_0",
                        "bos-cbs-plugin", new Object[0]), runningNumbers));
                e.setCancel(true);
                return;
            }
        }
        // 删除检验
        if ("delete".equalsIgnoreCase(operateKey)){
            ListSelectedRowCollection listSelectedData = e.getListSelectedData();
            for (ListSelectedRow selectedRow : listSelectedData) {
                Long id = (Long)selectedRow.getPrimaryKeyValue();
                //被清理规则、后台任务引用时，不允许删除。
                List<String> errMsgList = BasedataRefValidator.validate("bos_cbs_archi_config", new Object[]{id}, Arrays.asList("bos_cbs_archi_schema_clr", "bos_cbs_archi_schedule"),null);
                if (!CollectionUtils.isEmpty(errMsgList)){
                    this.getView().showMessage(ResManager.loadKDString("删除出错。", "ArchiveConfigListPlugin_1","bos-cbs-plugin", new Object[0]), String.join("\n", errMsgList), MessageTypes.Default);
                    e.setCancel(true);
                    // Stops at the first referenced config, so errors for later selected rows are
                    // not shown in this pass.
                    return;
                }
            }
        }
        // 启用校验
        if ("enable".equals(operateKey)){
            ListSelectedRowCollection listSelectedData = e.getListSelectedData();
            for (ListSelectedRow selectedRow : listSelectedData) {
                Long id = (Long)selectedRow.getPrimaryKeyValue();
                // The full config is loaded to read its number and its group reference.
                DynamicObject queryObj = BusinessDataServiceHelper.loadSingle(id, "bos_cbs_archi_config");
                String number = queryObj.getString("number");
                DynamicObject database = queryObj.getDynamicObject("group");
                if (Objects.isNull(database)){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s请先关联归档库，再启用归档规则。", "ArchiveConfigListPlugin_2",
                            "bos-cbs-plugin", new Object[0]), number));
                    // There is no return here, so the loop goes on and every selected config
                    // without a group gets its own tip while the operation stays cancelled.
                    e.setCancel(true);
                }
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A null result means there is nothing to log.
        if (operationResult != null) {
            Map<Object, String> billNos = afterDoOperationEventArgs.getOperationResult().getBillNos();
            // Success ids arrive as objects and are parsed through their string form, so Long and
            // String keys compare equal in the lookup below.
            List<Long> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().stream()
                    .map(id -> Long.parseLong(id.toString()))
                    .collect(Collectors.toList());
            StringBuilder opDesc = new StringBuilder(successPkIds.size() * 128);
            if (!successPkIds.isEmpty()) {
                opDesc.append("ArchiveId:").append('\t')
                        .append("ArchiveConfigNumber:").append('\n');
                // Only bill numbers of successful ids are written. Example: successes [5] and
                // billNos {5=A1, 6=B2} give the header line and then 5, a tab and A1.
                billNos.forEach((k, v) -> {
                    // 使用外部的successPkIds
                    if (successPkIds.contains(Long.parseLong(k.toString()))) {
                        opDesc.append(k).append('\t').append(v).append('\n');
                    }
                });
            }
            // The builder is non-empty only when at least one id succeeded, because the header is
            // appended only in that case.
            if (opDesc.length() > 0) {
                ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
                // The list's form id and caption identify where the logged operation came from.
                ArchiveOperateLog.insertOperateLog(
                        afterDoOperationEventArgs, showParameter.getBillFormId(), showParameter.getCaption(),
                        opDesc.toString(), this.getView(),true);
            }

        }
    }
}
