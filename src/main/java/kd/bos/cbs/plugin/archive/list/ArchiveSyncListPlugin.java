/*
 * Guards operations on sync-type archive configurations, which setFilter selects through
 * ArchiveConfigMovingTypeEnum.SYNC, and logs their results. beforeDoOperation calls the framework
 * default first, then rejects gated operations while archiving is disabled. It blocks disable and
 * delete while any selected configuration is still running in a background schedule, and blocks
 * delete while a schema or schedule still refers to the configuration. afterDoOperation writes one
 * log entry with the id and number of every successful row, taken from the bill numbers in the
 * operation result. It extends AbstractListPlugin directly, so none of the archive schema base
 * behaviour applies here.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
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

public class ArchiveSyncListPlugin extends AbstractListPlugin implements ArchiveConstant {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(new QFilter("movingtype", "=", ArchiveConfigMovingTypeEnum.SYNC.getKey()));

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        String operateKey = op.getOperateKey();
        // When archiving is off, any gated key cancels here; delete is not gated and goes on to
        // its own checks.
        if (("modify".equals(operateKey) || "new".equals(operateKey) || "disable".equals(operateKey) || "enable".equals(operateKey) || "execute".equals(operateKey)) && !AccountEnable.isEnable()) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5f52\u6863\u529f\u80fd\u672a\u542f\u7528\u3002", "ArchiveDataBaseTreeListPlugin_6", "bos-cbs-plugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // checkConfigEnd is asked for every selected row, and the number of each running row is
        // collected so the tip names them all, for example "C1,C3". One running row cancels the
        // operation for the whole selection.
        if ("disable".equals(operateKey) || "delete".equals(operateKey)) {
            ListSelectedRowCollection listSelectedData = e.getListSelectedData();
            List<String> runningNumberList = new ArrayList<>(listSelectedData.size());
            for (ListSelectedRow selectedRow : listSelectedData) {
                // The cast needs a Long primary key; another key type throws ClassCastException.
                Long id = (Long) selectedRow.getPrimaryKeyValue();
                if (!ArchiveManager.get().checkConfigEnd(id)) {
                    runningNumberList.add(selectedRow.getNumber());
                }
            }

            if (!runningNumberList.isEmpty()) {
                String runningNumbers = ActionUtil.joinArray(runningNumberList.toArray(new String[0]), ",");
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("%s\u914d\u7f6e\u6b63\u5728\u540e\u53f0\u8c03\u5ea6\u4efb\u52a1\u4e2d\u8fd0\u884c\uff0c\u4e0d\u5141\u8bb8\u64cd\u4f5c\u3002", "ArchiveConfigListPlugin_0", "bos-cbs-plugin", new Object[0]), runningNumbers));
                e.setCancel(true);
                return;
            }
        }
        // Reached only when no selected row is running. Each id is checked for references from
        // bos_cbs_archi_schema and bos_cbs_archi_schedule; the first row that has any shows all
        // its messages, one per line, and cancels the delete.
        if ("delete".equalsIgnoreCase(operateKey)) {
            ListSelectedRowCollection listSelectedData = e.getListSelectedData();
            for (ListSelectedRow selectedRow : listSelectedData) {
                Long id = (Long) selectedRow.getPrimaryKeyValue();
                List<String> errMsgList = BasedataRefValidator.validate("bos_cbs_archi_sync", new Object[]{id}, Arrays.asList("bos_cbs_archi_schema", "bos_cbs_archi_schedule"), null);
                if (!CollectionUtils.isEmpty(errMsgList)) {
                    this.getView().showMessage(ResManager.loadKDString("\u5220\u9664\u51fa\u9519", "ArchiveCleanListPlugin_0", "bos-cbs-plugin", new Object[0]), String.join("\n", errMsgList), MessageTypes.Default);
                    e.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult == null) {
            return;
        }
        // Numbers are read from the result's bill-number map, and no record is reloaded.
        Map<Object, String> billNos = afterDoOperationEventArgs.getOperationResult().getBillNos();
        // Ids are compared as Long after their string form is parsed, so map keys of Long or
        // String type both match.
        List<Long> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().stream().map(id -> Long.parseLong(id.toString())).collect(Collectors.toList());
        StringBuilder opDesc = new StringBuilder(successPkIds.size() * 128);//预估一下长度，避免扩容次数
        if (!successPkIds.isEmpty()) {
            opDesc.append("CleanRuleId:\tCleanNumber:\n");
            // Map entries whose key is not a success id are left out; for example, success id 7
            // with bill number SYNC01 adds the line "7\tSYNC01".
            billNos.forEach((k, v) -> {
                if (successPkIds.contains(Long.parseLong(k.toString()))) {
                    opDesc.append(k).append('\t').append(v).append('\n');
                }
            });
        }

        // Empty text means nothing succeeded, so no log is written, and the show parameter is read
        // only when a log is written.
        if (opDesc.length() > 0) {
            ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
            ArchiveOperateLog.insertOperateLog(afterDoOperationEventArgs, showParameter.getBillFormId(), showParameter.getCaption(), opDesc.toString(), this.getView(), true);
        }
    }

}
