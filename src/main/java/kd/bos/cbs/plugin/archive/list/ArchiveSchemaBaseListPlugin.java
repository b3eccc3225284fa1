/*
 * Guards the toolbar operations of an archive schema list before they run, and writes an operate
 * log after they succeed. beforeDoOperation first rejects modify, new, disable, enable and execute
 * when AccountEnable.isEnable() is false. It then branches on the operation key: enable runs at
 * once each selected schema whose schedule plan repeats NONE, delete is blocked while a schedule
 * has not ended, and execute checks rules and enablement before it runs, logs and reports every
 * selected schema. afterDoOperation gathers the id and number of each successful row into one log
 * entry, and the subclasses narrow the list with a movingtype filter.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveManager;
import kd.bos.archive.config.AccountEnable;
import kd.bos.archive.service.ArchiveService;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveOperateLog;
import kd.bos.cbs.plugin.archive.common.util.ArchiveScheduleUtils;
import kd.bos.cbs.plugin.tools.OperateLogUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.service.ActionUtil;

public class ArchiveSchemaBaseListPlugin extends AbstractListPlugin implements ArchiveConstant {
    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin for item clicks on the control keyed "_toolbar_"; the list
        // operations themselves arrive through beforeDoOperation and afterDoOperation.
        super.addItemClickListeners("_toolbar_");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate) e.getSource();
        String operateKey = op.getOperateKey();
        IFormView view = this.getView();
        // This account-level gate comes first, so no later branch loads data or starts a schedule
        // while archiving is off; delete is not in this list and goes on to its own
        // running-schedule check.
        if (("modify".equals(operateKey) || "new".equals(operateKey) || "disable".equals(operateKey) || "enable".equals(operateKey) || "execute".equals(operateKey)) && !AccountEnable.isEnable()) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5f52\u6863\u529f\u80fd\u672a\u542f\u7528\u3002", "ArchiveDataBaseTreeListPlugin_6", "bos-cbs-plugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // enable and disable also need the archive account configuration; validateArchiveEnable
        // cancels the event itself when that check fails, so this method only has to return.
        if ("enable".equals(operateKey) || "disable".equals(operateKey)) {
            if (!this.validateArchiveEnable(e)) {
                return;
            }
            // disable needs nothing more, and returning here also skips the delete and execute
            // branches below.
            if ("disable".equals(operateKey)) {
                return;
            }
            // Each selected schema is loaded in full, and it is executed right away only if its
            // schedule plan exists and has repeat mode NONE; this happens before the enable
            // operation itself runs, and a missing (null) plan or a repeating plan skips it.
            ListSelectedRowCollection listSelectedData = e.getListSelectedData();
            for (ListSelectedRow selectedRow : listSelectedData) {
                DynamicObject queryObj = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), "bos_cbs_archi_schema");
                PlanInfo planInfo = ArchiveScheduleUtils.getPlanInfo(queryObj.getString("scheduleplanid"));
                if (Objects.nonNull(planInfo) && planInfo.getRepeatMode() == RepeatModeEnum.NONE) {
                    ArchiveScheduleUtils.execute(selectedRow.getPrimaryKeyValue());
                }
            }
        }

        if ("delete".equals(operateKey)) {
            ListSelectedRowCollection listSelectedData = e.getListSelectedData();
            List<Long> runningPKList = new ArrayList<>(listSelectedData.size());
            for (ListSelectedRow selectedRow : listSelectedData) {
                // The cast needs the primary key to be a Long; another key type throws
                // ClassCastException, and a null key throws NullPointerException.
                long fid = (long) selectedRow.getPrimaryKeyValue();
                // One schedule that has not ended is enough to cancel the delete for the whole
                // selection, not just for that row.
                if (!ArchiveManager.get().checkScheduleEnd(fid)) {
                    runningPKList.add(fid);
                }
            }

            if (!runningPKList.isEmpty()) {
                List<String> runningScheduleList = new ArrayList<>(runningPKList.size());
                // The numbers of the running ids are loaded in one query for the tip and joined
                // with commas; for example, running ids 11 and 12 with numbers S1 and S2 give
                // "S1,S2".
                DynamicObject[] load = BusinessDataServiceHelper.load("bos_cbs_archi_schema", "number", new QFilter("id", "in", runningPKList).toArray());
                for (DynamicObject o : load) {
                    runningScheduleList.add(o.getString("number"));
                }
                String running = ActionUtil.joinArray(runningScheduleList.toArray(new String[0]), ",");
                view.showTipNotification(String.format(ResManager.loadKDString("%s\u8c03\u5ea6\u4efb\u52a1\u6b63\u5728\u8fd0\u884c\uff0c\u65e0\u6cd5\u5220\u9664\u3002", "ArchiveDispatcherEditPlugin_5", "bos-cbs-plugin", new Object[0]), running));
                e.setCancel(true);
            }
        } else if ("execute".equalsIgnoreCase(operateKey)) {
            ArchiveService.get().submitChangeTask(operateKey);
            ListSelectedRowCollection listSelectedData = e.getListSelectedData();
            for (ListSelectedRow row : listSelectedData) {
                // Only the schema number, its enable flag and each rule entry's config enable flag
                // are loaded for the checks below.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bos_cbs_archi_schema",
                        "number,enable,entryentity.id, entryentity.config, entryentity.config.enable",
                        new QFilter("id", "=", row.getPrimaryKeyValue()).toArray());
                String enable = dynamicObject.getString("enable");
                String number = dynamicObject.getString("number");
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                // A schema that has rules needs at least one rule whose config enable is "1":
                // entries with "0" and "1" pass, and two with "0" cancel. A schema with no entries
                // skips this check, and the first failing row stops the execute for the whole
                // selection.
                if (!entryentity.isEmpty()) {
                    boolean hasEnable = false;
                    for (DynamicObject entryitem : entryentity) {
                        String configEnable = entryitem.getDynamicObject("config").getString("enable");
                        if (Objects.equals("1", configEnable)) {
                            hasEnable = true;
                        }
                    }
                    if (!hasEnable) {
                        view.showTipNotification(
                                ResManager.loadKDString("\u89c4\u5219\u672a\u542f\u7528\u3002", "ArchiveDispatcherEditPlugin_15", "bos-cbs-plugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                }

                // A schema whose own enable flag is "0" cancels the execute, and its number is
                // named in the tip.
                if (Objects.equals("0", enable)) {
                    view.showTipNotification(
                            String.format(ResManager.loadKDString("%s\u8c03\u5ea6\u8ba1\u5212\u672a\u542f\u7528\u3002", "ArchiveDispatcherEditPlugin_11", "bos-cbs-plugin", new Object[0]),
                                    number));
                    e.setCancel(true);
                    return;
                }
            }

            // Reached only when every selected row has passed: each row is executed by its primary
            // key, then recordLog writes one manual-execution entry per row, and one success
            // notification is shown.
            listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue).forEach(ArchiveScheduleUtils::execute);
            recordLog(listSelectedData);
            this.getView().showSuccessNotification(ResManager.loadKDString("\u8c03\u5ea6\u4f5c\u4e1a\u5df2\u6267\u884c\uff0c\u8bf7\u7a0d\u540e\u67e5\u8be2\u8fd0\u884c\u65e5\u5fd7\u5217\u8868\u3002", "ArchiveDispatcherEditPlugin_10", "bos-cbs-plugin", new Object[0]));
        }

    }


    /**
     * Writes one operate log per selected row under the list's bill form id. Each entry has a
     * localized operation name and a description formatted from the row's number and the list
     * caption, and it is tagged with the current request's org id.
     */
    public void recordLog(ListSelectedRowCollection listSelectedData) {
        String entityNumber = ((ListView) this.getView()).getBillFormId();
        String opName = ResManager.loadKDString("\u624b\u5de5\u6267\u884c", "ArchiveSchemaBaseListPlugin_1", "bos-cbs-plugin", new Object[0]);
        for (ListSelectedRow selectedDatum : listSelectedData) {
            String entityDisplayName = ((ListView) this.getView()).getFormShowParameter().getCaption();
            String opDesc = ResManager.loadKDString("\u7f16\u7801\uff1a%1s\uff0c%2s\u624b\u5de5\u6267\u884c\u6210\u529f\u3002", "ArchiveSchemaBaseListPlugin_2", "bos-cbs-plugin", new Object[0]);
            opDesc = String.format(opDesc, selectedDatum.getNumber(), entityDisplayName);
            OperateLogUtil.insertSimpleOperateLog(this.getView(), entityNumber, opName, opDesc, RequestContext.get().getOrgId());
        }


    }

    /**
     * Checks AccountEnable.isAccountEnable(), which is separate from the isEnable() gate above. On
     * failure it shows a tip and cancels e, and the false return tells the caller to stop.
     */
    private boolean validateArchiveEnable(BeforeDoOperationEventArgs e) {
        if (!AccountEnable.isAccountEnable()) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u5f00\u542f\u6570\u636e\u5f52\u6863\u914d\u7f6e\u3002", "ArchiveDispatcherEditPlugin_6", "bos-cbs-plugin", new Object[0]));
            e.setCancel(true);
            return false;
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Without an operation result there is nothing to log.
        if (operationResult == null) {
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();

        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        // Success ids are turned into Long through their string form, so Long and String keys both
        // match the ids of the selected rows.
        List<Long> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().stream().map(id -> Long.parseLong(id.toString())).collect(Collectors.toList());
        StringBuilder opDesc = new StringBuilder(successPkIds.size() * 128);//预估一下长度，避免扩容次数
        if (!successPkIds.isEmpty()) {
            opDesc.append("ArchiveScheduleId:\tArchiveScheduleNumber:\n");
            // Selected rows missing from the success list are skipped. For delete, "null" is
            // written in place of a number and nothing is loaded; other operations reload each row
            // to read its number, giving lines such as "11\tS1\n".
            selectedRows.forEach(selectRow -> {
                long id = Long.parseLong(selectRow.getPrimaryKeyValue().toString());
                if (successPkIds.contains(id)) {
                    if ("delete".equals(afterDoOperationEventArgs.getOperateKey())) {
                        opDesc.append(selectRow.getPrimaryKeyValue()).append('\t').append("null").append('\n');
                    } else {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, showParameter.getBillFormId());
                        opDesc.append(selectRow.getPrimaryKeyValue()).append('\t').append(dynamicObject.getString("number")).append('\n');
                    }
                }
            });
        }
        // The buffer stays empty when nothing succeeded, so no log entry is written then.
        if (opDesc.length() > 0) {
            ArchiveOperateLog.insertOperateLog(afterDoOperationEventArgs, showParameter.getBillFormId(), showParameter.getCaption(), opDesc.toString(), this.getView(), true);
        }
    }
}
