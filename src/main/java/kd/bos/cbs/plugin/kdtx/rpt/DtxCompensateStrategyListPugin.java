/*
 * List plugin for retry strategies that opens new and existing records in an 800 by 600 modal
 * window, and keeps schedule tasks in step when strategies change. Its two static helpers take
 * strategy ids, collect the target ids assigned to them from the assignment table, and pass those
 * ids to the notifier. The delete helper also removes the assignment rows in a new transaction.
 * The grid plugin calls both helpers after its own save and delete, and this list calls the delete
 * helper after a bulk delete.
 */
package kd.bos.cbs.plugin.kdtx.rpt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 重试策略 列表插件
 *
 */
public class DtxCompensateStrategyListPugin extends AbstractListPlugin {

    private static final String BTN_DELETE = "delete";

    public static final String NEW = "new";
    public static final String DTX_COMPENSATE_STRATEGY = "dtx_compensate_strategy";
    /**
     * These sizes are shared by the new-record window's inline style and the edit window's form
     * config.
     */
    public static final String WIDTH = "800";
    public static final String HEIGHT = "600";
    public static final String NUMBER = "number";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate form = (FormOperate) args.getSource();
        String operateKey = form.getOperateKey();
        //监听新建操作。以模态窗口方式打开表单
        if (NEW.equals(operateKey)) {
            // The default new operation is cancelled and replaced by a modal in add-new status,
            // which is the status under which the grid plugin checks for a duplicate code.
            args.setCancel(true);
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId(DTX_COMPENSATE_STRATEGY);
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setStatus(OperationStatus.ADDNEW);
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth(WIDTH);
            styleCss.setHeight(HEIGHT);
            billShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
            this.getView().showForm(billShowParameter);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        //重写编码点击事件。（以指定大小打开一个模态界面。）
        if (NUMBER.equals(args.getFieldName()) && args.getHyperLinkClickEvent() instanceof BillListHyperLinkClickEvent) {
            args.setCancel(true);
            BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            String formId = billList.getBillFormId();
            Object pkId = linkClickEvent.getCurrentRow().getPrimaryKeyValue();
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(formId);
            showParameter.setPkId(pkId);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Edit status means the grid plugin's duplicate-code check, which runs only for
            // add-new, is not applied when this record is saved.
            showParameter.setStatus(OperationStatus.EDIT);
            // 如果获取不到表单配置，则从元数据缓存中加载
            if (showParameter.getFormConfig() == null) {
                showParameter.setFormConfig(FormMetadataCache.getFormConfig(formId));
            }
            // Size is set on the form config here, whereas the new-record window sizes itself
            // through inline style.
            showParameter.getFormConfig().setHeight(new LocaleString(HEIGHT));
            showParameter.getFormConfig().setWidth(new LocaleString(WIDTH));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs ae) {
        super.afterDoOperation(ae);
        String operateKey = ae.getOperateKey();
        if (BTN_DELETE.equals(operateKey)){
            // Uses the primary keys the operation reports as successfully deleted.
            OperationResult result = ae.getOperationResult();
            // Only keys reported as successfully deleted are passed on; with none, no query runs.
            if (result == null || result.getSuccessPkIds() == null || result.getSuccessPkIds().isEmpty()) {
                return;
            }
            Object[] primaryKeys = result.getSuccessPkIds().toArray();
            deleteAssignedTarget(primaryKeys);
        }
    }

    /**
     * Targets are read before the delete, because the assignment rows linking them to the
     * strategies are removed below. This read runs outside the new transaction.
     */
    public static void deleteAssignedTarget(Object[] primaryKeys) {
        // 查询已被删除策略对应的调度任务从而进行通知
        SqlBuilder queryDeletedAssignSceneSql = new SqlBuilder();
        queryDeletedAssignSceneSql.append("select ftarget_id from t_cbs_dtx_retry_assign where");
        queryDeletedAssignSceneSql.appendIn("fstrategy_id", primaryKeys);
        List<Long> deleteISceneId = new ArrayList<>();
        DB.query(DBRoute.basedata, queryDeletedAssignSceneSql, rs -> {
            while (rs.next()) {
                deleteISceneId.add(rs.getLong(1));
            }
            return null;
        });
        // 删除分配
        SqlBuilder deleteSql = new SqlBuilder();
        deleteSql.append("delete from t_cbs_dtx_retry_assign where");
        deleteSql.appendIn("fstrategy_id", primaryKeys);
        // requiresNew gives the delete its own transaction. Any exception marks it for rollback
        // and is rethrown, and the notifier runs inside it, before it closes.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                boolean count = DB.execute(DBRoute.basedata, deleteSql);
                // Notification happens only when execute returns true, and the target ids
                // collected above are passed as the deleted list.
                if (count) {
                    // 通知定时任务服务器
                    DtxCompensateStrategyNotifier.notifyScheduleTask(null, deleteISceneId);
                }
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * Uses the same lookup as deleteAssignedTarget, but leaves assignments in place and always
     * calls the notifier, which does nothing for an empty list.
     */
    public static void updateAssignedTarget(Object[] primaryKeys) {

        // 查询已被更新策略对应的调度任务从而进行通知
        SqlBuilder queryNeedUpdateTarget = new SqlBuilder();
        queryNeedUpdateTarget.append("select ftarget_id from t_cbs_dtx_retry_assign where");
        queryNeedUpdateTarget.appendIn("fstrategy_id", primaryKeys);
        List<Long> needUpdateSceneId = new ArrayList<>();
        DB.query(DBRoute.basedata, queryNeedUpdateTarget, rs -> {
            while (rs.next()) {
                needUpdateSceneId.add(rs.getLong(1));
            }
            return null;
        });
        DtxCompensateStrategyNotifier.notifyScheduleTask(null, needUpdateSceneId);
    }
}
