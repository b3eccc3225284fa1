/*
 * List plugin for the AlgoX job instance list that opens the monitoring page of a single chosen
 * job. Both the view toolbar button and a hyperlink click on a row go through openSelectedRow.
 * That method maps the row's primary key to its job id and checks with the job client that the job
 * still exists. It then opens the URL built by the configured AlgoXJobMonitor, or shows a tip if
 * the job is gone.
 */
package kd.bos.cbs.plugin.algox;

import kd.bos.algox.jobclient.JobClientFactory;
import kd.bos.algox.monitor.AlgoXJobMonitorFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AlgoxJobinstListPlugin extends AbstractListPlugin {

	public static final String ENTITY_NAME = "cbs_algox_jobinst";
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// Restricting the list to single selection means the view button sees at most one row.
		ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
		listShowParameter.setMultiSelect(false);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if ("view".equals(evt.getItemKey())) {
			IListView listView = (IListView) getView();
			ListSelectedRowCollection selectedRows = listView.getSelectedRows();
			// Only exactly one selected row opens a page; with none a localized tip is shown, and
			// with more than one nothing happens.
			if (selectedRows.size() == 1) {
				openSelectedRow(selectedRows);
			} else if (selectedRows.size() == 0) {
				getView().showTipNotification(ResManager.loadKDString("请选择一个任务。", "AlgoxJobinstListPlugin_0", "bos-cbs-plugin", new Object[0]));
			}
		}
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		IListView listView = (IListView) getView();
		ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
		selectedRows.add(listView.getCurrentSelectedRowInfo());
		openSelectedRow(selectedRows);
		// Cancelling stops the list's default hyperlink handling once the detail page has been
		// opened.
		args.setCancel(true);
	}

	private void openSelectedRow(ListSelectedRowCollection selectedRows) {
		Object fid = selectedRows.get(0).getPrimaryKeyValue();
		QFilter filter = new QFilter("id", "=", fid);
		// Reads the jobid field of the list entity row whose id equals the selected primary key.
		Object jobId = QueryServiceHelper.queryOne(ENTITY_NAME, "jobid", new QFilter[] { filter }).get("jobid");
		boolean exists = JobClientFactory.get().checkJobExists((String) jobId);
		if (exists) {
			getView().openUrl(AlgoXJobMonitorFactory.getAlgoXJobMonitor().getJobDetailUrl(jobId));
		} else {
			getView().showTipNotification(ResManager.loadKDString("已无法查询到任务详情。", "AlgoxJobinstListPlugin_1", "bos-cbs-plugin", new Object[0]));
		}
	}
}
