/*
 * Manages the list of clear rules and logs what its operations change. The list is filtered to
 * configurations whose moving type is CLEAR. Edit-type operations are blocked when archiving is
 * disabled. Disable and delete are blocked while a selected configuration is still running in a
 * background schedule, and delete is also blocked when a schema or schedule references the rule.
 * After an operation that returns a result, the ids and numbers of the rows that succeeded are
 * written to the operation log.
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
import kd.bos.xdb.service.ActionUtil;

/** 
 * @Description: 清除规则--列表界面插件
 */
public class ArchiveCleanListPlugin extends AbstractListPlugin implements ArchiveConstant {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 过滤出清除规则单据
        e.getQFilters().add(new QFilter("movingtype", "=", ArchiveConfigMovingTypeEnum.CLEAR.getKey()));
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        String operateKey = op.getOperateKey();
        if (("modify".equals(operateKey) || "new".equals(operateKey) || "disable".equals(operateKey) ||
                "enable".equals(operateKey) || "execute".equals(operateKey)) && !AccountEnable.isEnable()) {
            this.getView().showTipNotification(ResManager.loadKDString("归档功能未启用。", "ArchiveDataBaseTreeListPlugin_6", "bos-cbs-plugin"));
            e.setCancel(true);
            return;
        }

        // A configuration counts as running when checkConfigEnd returns false for its id; all
        // running numbers are gathered before deciding, so the tip names every one.
        if ("disable".equals(operateKey) || "delete".equals(operateKey)) {
            ListSelectedRowCollection listSelectedData = e.getListSelectedData();
            List<String> runningNumberList = new ArrayList<>(listSelectedData.size());
            for (ListSelectedRow selectedRow : listSelectedData) {
                Long id = (Long) selectedRow.getPrimaryKeyValue();
                if (!ArchiveManager.get().checkConfigEnd(id)) {
                    runningNumberList.add(selectedRow.getNumber());
                }
            }
            if (!runningNumberList.isEmpty()) {
                // Numbers are joined with commas, so "C001,C002" fills the %s of the tip.
                String runningNumbers = ActionUtil.joinArray(runningNumberList.toArray(new String[0]), ",");
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s配置正在后台调度任务中运行，不允许操作。",
                        "ArchiveConfigListPlugin_0", "bos-cbs-plugin"), runningNumbers));
                e.setCancel(true);
                return;
            }
        }
        // Reached only when no selected configuration is running.
        if ("delete".equalsIgnoreCase(operateKey)) {
            // 删除前校验
            ListSelectedRowCollection listSelectedData = e.getListSelectedData();
            for (ListSelectedRow selectedRow : listSelectedData) {
                Long id = (Long) selectedRow.getPrimaryKeyValue();
                // Each id is checked on its own for references from the schema and schedule
                // entities; the first row with references shows them, cancels and stops.
                List<String> errMsgList = BasedataRefValidator.validate("bos_cbs_archi_clean", new Object[]{id},
                        Arrays.asList("bos_cbs_archi_schema", "bos_cbs_archi_schedule"), null);
                if(!CollectionUtils.isEmpty(errMsgList)){
                    this.getView().showMessage(ResManager.loadKDString("删除出错","ArchiveCleanListPlugin_0",
                                            "bos-cbs-plugin"), String.join("\n", errMsgList), MessageTypes.Default);
                    e.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * 操作成功后记录操作日志
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // A null result means nothing is logged.
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (Objects.nonNull(operationResult)) {
            // 记录操作成功的单据
            Map<Object, String> billNos = afterDoOperationEventArgs.getOperationResult().getBillNos();
            // Success ids arrive as plain objects; converting them through toString to Long lets
            // them match the billNos keys, which are converted the same way below.
            List<Long> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().stream()
                    .map(id -> Long.parseLong(id.toString())).collect(Collectors.toList());
            // Capacity is sized at 128 characters per successful row.
            StringBuilder opDesc = new StringBuilder(successPkIds.size() * 128);
            if (!successPkIds.isEmpty()) {
                opDesc.append("CleanRuleId:\tCleanNumber:\n");
                // billNos can hold rows that did not succeed, so each key is kept only if it is in
                // the success list; each kept entry adds a line such as "1001\tQC-01\n".
                billNos.forEach((k, v) -> {
                    if (successPkIds.contains(Long.parseLong(k.toString()))) {
                        opDesc.append(k).append('\t').append(v).append('\n');
                    }
                });
            }
            // An empty builder means no row succeeded, so no log entry is written.
            if (opDesc.length() > 0) {
                // The bill form id and caption of the list that was opened identify the page in
                // the log entry.
                ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
                ArchiveOperateLog.insertOperateLog(afterDoOperationEventArgs, showParameter.getBillFormId(), showParameter.getCaption(), opDesc.toString(), this.getView(),true);
            }
        }
    }

}
