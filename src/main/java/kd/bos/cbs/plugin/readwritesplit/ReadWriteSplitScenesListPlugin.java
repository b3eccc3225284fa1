/*
 * List page plugin for read/write split scene entries. beforeDoOperation routes two kinds of
 * button: the two save-as buttons and the release button. Save-as writes master-first or
 * slave-first into current_config for the selected rows. Release only asks for confirmation; when
 * the user answers Yes, confirmCallBack runs release. Release copies every row's current config
 * into its released config with one SQL update and then clears the scenes cache held by RWManager.
 */
package kd.bos.cbs.plugin.readwritesplit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.splittingread.RWManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ReadWriteSplitScenesListPlugin extends AbstractListPlugin {
    // 工具栏按钮
    private static final String BTN_SAVE = "save";
    private static final String BTN_RELEASE = "release";

    // 消息确定回调ID
    private static final String CONFIRM_RELEASE_CALL_BACK_ID = "release";

    // 扩展菜单按钮ID
    private static final String BTN_SAVE_AS_MASTER_FIRST = "save_as_master_first";
    private static final String BTN_SAVE_AS_SLAVE_FIRST = "save_as_slave_first";

    /**
     * 处理自定义按钮点击事件
     *
     * @param args the args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        Object source = args.getSource();
        // Only Donothing operations are dispatched, and only by operate key; every other operation
        // just passes through the super call.
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            String itemKey = donothing.getOperateKey();

            switch (itemKey) {
                // 另存为主库优先和从库优先
                case BTN_SAVE_AS_MASTER_FIRST:
                case BTN_SAVE_AS_SLAVE_FIRST:
                    onSaveAsClick(itemKey);
                    break;
                case BTN_RELEASE:
                    onRelease();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 消息回调处理
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Closing the dialog with No, or closing another dialog, does nothing here beyond the
        // super call.
        if (CONFIRM_RELEASE_CALL_BACK_ID.equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                // 如果按了确定
                release();
            }
        }

        super.confirmCallBack(event);
    }

    /**
     * 发布：将当前配置覆盖为已发布配置
     */
    private void release() {
        // There is no WHERE clause, so the released config of every row is overwritten, not only
        // the selected rows.
        String releaseSQL = "UPDATE t_rw_split_scenes SET frelease_config=fcurrent_config";

        BillList billList = getControl("billlistap");

        // The update runs in its own new transaction on the sys route; try-with-resources closes
        // the handle when the block ends.
        try (TXHandle txHandle = TX.requiresNew("kd.bos.cbs.readwritesplit")) {
            DB.execute(DBRoute.of("sys"), releaseSQL);

            this.getView().showSuccessNotification(
                    ResManager.loadKDString("发布成功。",
                            "ReleaseSuccess", "bos-cbs-plugin"));

            // 刷新
            billList.refreshData();
        }

        // 使读写分离场景缓存失效
        RWManager manager = RWManager.getInstance();
        // This runs after the transaction block, so the cache is cleared only after the update. An
        // exception inside the block skips it.
        manager.invalidScenesCache();
    }

    private void onRelease() {
        // Nothing is released at this point; the Yes answer arrives later through confirmCallBack
        // with this callback ID.
        ConfirmCallBackListener confirmListener = new ConfirmCallBackListener(CONFIRM_RELEASE_CALL_BACK_ID, this);

        String title = ResManager.loadKDString("变更配置会导致查询切换到主库或从库执行，是否确认发布配置？",
                "ConfirmReleaseConfig", "bos-cbs-plugin");

        this.getView().showConfirm(title, MessageBoxOptions.YesNo, confirmListener);
    }

    /**
     * 批量另存为主库或从库
     * @param key 操作按钮标识
     */
    private void onSaveAsClick(String key) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRowCollection = billList.getSelectedRows();

        // With no rows selected, the method returns before any update, so nothing is written.
        if (selectedRowCollection.isEmpty()) {
            // 未选中数据行
            this.getView().showTipNotification(
                    ResManager.loadKDString("未选中数据行。",
                            "NoneSelectedRows", "bos-cbs-plugin"));
            return;
        }

        String value;
        // 主库优先
        if (BTN_SAVE_AS_MASTER_FIRST.equalsIgnoreCase(key)) {
            value = ReadWriteSplitConfigEnum.MasterFirst.getValue();
        } else {
            value = ReadWriteSplitConfigEnum.SlaveFirst.getValue();
        }

        List<DynamicObject> updateObjects = new ArrayList<>(selectedRowCollection.size());
        for (ListSelectedRow row : selectedRowCollection) {
            Object primary = row.getPrimaryKeyValue();
            // Rows with a null primary key are skipped. If every row is skipped, update receives
            // an empty array.
            if (primary == null) {
                continue;
            }

            // 创建一个动态对象
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject("rw_split_scenes");
            data.set("id", primary);
            data.set("current_config", value);

            updateObjects.add(data); // 加入列表
        }

        try (TXHandle txHandle = TX.requiresNew("kd.bos.cbs.readwritesplit")) {
            SaveServiceHelper.update(updateObjects.toArray(new DynamicObject[0]));
        }

        // The success message and the refresh follow the update block directly; an exception
        // thrown by update skips both.
        this.getView().showSuccessNotification(
                ResManager.loadKDString("修改成功。",
                        "SaveSuccess", "bos-cbs-plugin"));

        // 刷新
        billList.refreshData();
    }
}
