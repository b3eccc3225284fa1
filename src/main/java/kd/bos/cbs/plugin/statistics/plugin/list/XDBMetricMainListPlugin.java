/*
 * Adds a clear action to the shard metric list. Clicking the "bar_clear" toolbar item opens a
 * Yes/No confirmation tagged with the callback id "clearBillStatistic". When the user answers Yes
 * to that callback, every record of the metric entity is deleted and the list is refreshed. The
 * shared callback id string is the only link between the click and the deletion.
 */
package kd.bos.cbs.plugin.statistics.plugin.list;

import java.util.EventObject;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class XDBMetricMainListPlugin extends AbstractListPlugin {

	@Override
	public void registerListener(EventObject e) {
		// Toolbar clicks reach itemClick only because the "_toolbar_" container is registered
		// here.
		addItemClickListeners(new String[] { "_toolbar_" });
	}
	
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("bar_clear".equals(itemKey)) {
            // 二次确认
            String confirmTip = ResManager.loadKDString("清除所有指标信息，是否确认？", "XDBMetricListPlugin_2", "bos-cbs-plugin");
            // This id must equal the one confirmCallBack checks, or confirming would do nothing.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("clearBillStatistic");
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Both the Yes answer and the callback id are required, so other confirmations on this
            // view never trigger the delete.
            if (messageBoxClosedEvent.getCallBackId().equals("clearBillStatistic")) {
                this.clearListData();
            }
        }
    }

    // 清除所有指标列表数据
    private void clearListData() {
    	// The filter array is empty, so no condition narrows the delete, matching the prompt's
    	// warning that all metric records are cleared.
    	BusinessDataWriter.delete("bos_cbs_shard_metric_main", new QFilter[]{});
        // The list is refreshed so that deleted rows disappear from the grid without a manual
        // reload.
        this.getView().invokeOperation("refresh");
    }

}
