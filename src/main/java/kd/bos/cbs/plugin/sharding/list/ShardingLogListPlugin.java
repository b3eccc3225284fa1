/*
 * Drives the sharding operation log list by sorting rows by id descending, writing an operation
 * log entry for each row before it is deleted, and clearing the whole log table after the user
 * confirms. Clearing takes two steps: beforeDoOperation shows a yes/no confirm tagged
 * "clearBillStatistic". Then confirmCallBack truncates the table and refreshes the list, but only
 * on Yes with that tag.
 */
package kd.bos.cbs.plugin.sharding.list;

import java.util.EventObject;

import kd.bos.cbs.plugin.tools.OperateLogUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 实体分片操作日志列表插件
 */
public class ShardingLogListPlugin extends AbstractListPlugin {

	/**
	 * 设定过滤条件
	 *
	 * @param e 过滤条件事件对象
	 */
	@Override
	public void setFilter(final SetFilterEvent e) {
		// Sorting by id descending puts the highest ids at the top of the list.
		e.setOrderBy("id desc");
	}

	/**
	 * 用于注册控件上的监听
	 */
	@Override
	public void registerListener(EventObject e) {
		// Registers item clicks on the toolbar, although itemClick below does nothing with them.
		this.addItemClickListeners("_toolbar_");
	}

	/**
	 * 单据列表点击事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
	}

	/**
	 * 确认弹窗回调事件
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);

		// Both the Yes answer and the callback id must match, so answers to other confirm dialogs
		// on this view do not clear the log.
		if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes
				&& messageBoxClosedEvent.getCallBackId().equals("clearBillStatistic")) {
			clearListData();
		}
	}

	private void clearListData() {
		// Truncate removes every row in the basedata route, and the refresh then reloads the
		// now-empty list.
		String sql = "truncate table t_cbs_shard_log ";
		DB.execute(DBRoute.basedata, sql);
		getView().invokeOperation("refresh");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate formOperate = (FormOperate)args.getSource();
		String operateKey = formOperate.getOperateKey();
		// Runs before the delete itself, so each selected row's entity number is still there to
		// look up and put into its log entry.
		if ("delete".equals(operateKey)) {
			String opName = ResManager.loadKDString("删除分片操作日志。",
					"ShardingLogListPlugin_1", "bos-cbs-plugin");
			ListSelectedRowCollection selectedRows = getSelectedRows();
			for (ListSelectedRow selectedRow : selectedRows) {
				String entityNumber = getEntityNumber(selectedRow.getPrimaryKeyValue());
				String opDesc = String.format(ResManager.loadKDString("编号%s，删除分片操作日志成功。",
						"ShardingLogListPlugin_2", "bos-cbs-plugin"), entityNumber);
				OperateLogUtil.insertSimpleOperateLog(getView(),
						"bos_cbs_shard_log", opName, opDesc, RequestContext.get().getOrgId());
			}
		} else if ("bar_clear".equals(operateKey)) {
			// The clear operation only asks for confirmation here; the actual truncate happens
			// later in confirmCallBack.
			String confirmTip = ResManager.loadKDString("清空所有日志，是否确认？",
					"ShardingLogListPlugin_0", "bos-cbs-plugin");
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("clearBillStatistic");
			getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
		}
		super.beforeDoOperation(args);
	}

	/**
	 * 获取实体编号
	 */
	public String getEntityNumber(Object fid) {
		// Looks up the single log row with this id and returns its entitynumber field.
		QFilter filter = new QFilter("id", "=", fid);
		return  ((String) QueryServiceHelper.queryOne("bos_cbs_shard_log", "entitynumber", new QFilter[] { filter})
				.get("entitynumber"));
	}
}
