/*
 * Shows archive task logs with the highest id first. A bar_clear operation asks for confirmation.
 * On Yes, the confirm callback truncates the log table, refreshes the list, and records the
 * clearing as an operation log entry tagged with the current org.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.EventObject;

import kd.bos.cbs.plugin.tools.OperateLogUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

public class ArchiveLogListPlugin extends AbstractListPlugin {

    public void setFilter(SetFilterEvent e) {
        // Sorts by id descending so that the highest ids come first.
        e.setOrderBy("id desc");
    }
    @Override
    public void registerListener(EventObject e) {
        // Registers item clicks only on the toolbar key "_toolbar_", without calling the
        // superclass registration.
        this.addItemClickListeners(new String[]{"_toolbar_"});
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String itemKey = source.getOperateKey();
        // Only shows the confirmation; the operation itself is not cancelled, and the clearing
        // happens in confirmCallBack.
        if ("bar_clear".equals(itemKey)) {
            String confirmTip = ResManager.loadKDString("清空所有日志，是否确认？", "ArchiveLogListPlugin_0", "bos-cbs-plugin", new Object[0]);
            // This callback id must match the one checked in confirmCallBack, or a Yes answer
            // clears nothing.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("clearBillLog");
            getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
        }
        
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Both a Yes answer and the matching callback id are required; No or another dialog's
        // callback leaves the logs untouched.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes && messageBoxClosedEvent.getCallBackId().equals("clearBillLog")) {
            clearListData();
            String opName =ResManager.loadKDString("清除数据", "ArchiveLogListPlugin_1", "bos-cbs-plugin", new Object[0]);
            String opDesc = ResManager.loadKDString("清空所有归档任务日志", "ArchiveLogListPlugin_2", "bos-cbs-plugin", new Object[0]);
            recordLog(opName, opDesc);
        }
    }

    private void clearListData() {
        // Truncation removes every row of the log table in the basedata route at once, with no
        // filter on the list's selection.
        String sql = "truncate table t_cbs_archi_log ";
        DB.execute(DBRoute.basedata, sql, new Object[0]);
        // Refreshes so the list shows the now-empty table.
        getView().invokeOperation("refresh");
    }

    public void recordLog(String opName, String opDesc) {
        // Writes one operation log entry for bos_cbs_archi_log, tagged with the current request's
        // org id.
        OperateLogUtil.insertSimpleOperateLog(getView(), "bos_cbs_archi_log", opName, opDesc, RequestContext.get().getOrgId());
    }
}
