/*
 * Limits the "billlistap" bill list to rows for one entity number and one archive configuration
 * id, and hides operation columns. The same filter is built in two places: beforeBindData sets it
 * on the list directly, and setFilter adds it to the list's custom filters. The entity number
 * comes from the "shardEntityInfoMap" custom parameter, with a version condition added when the
 * model has a version. Without that map, the number comes from the inherited
 * getSelectedEntityNumberAndNameMap.
 */
package kd.bos.cbs.plugin.sharding.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;

public class ShardingShowArchiRoutePlugin extends ShardingCommonPlugin implements SetFilterListener, IListPlugin  {
	@Override
	public void beforeBindData(EventObject e) {
		BillList taskList =  (BillList)this.getView().getControl("billlistap");
		JSONObject shardEntityInfoMap = (JSONObject)this.getView().getFormShowParameter().getCustomParam("shardEntityInfoMap");
		QFilter qFilter;
		if (shardEntityInfoMap != null) {
			qFilter = new QFilter("entitynumber","=",shardEntityInfoMap.getString("number"));
			// Without a version value, rows of every version for the entity are listed.
			if (this.getModel().getValue("version") != null)
				qFilter.and(new QFilter("version","=",this.getModel().getValue("version")));
		} else {
			qFilter = new QFilter("entitynumber", "=", this.getSelectedEntityNumberAndNameMap().get("number"));
		}
		Long archiConfigId = (Long)this.getModel().getValue("id");
		// The model's own id acts as the archive configuration id, so only rows belonging to this
		// configuration are shown.
		qFilter.and(new QFilter("archiconfigid","=", archiConfigId));
		taskList.setFilter(qFilter);
	}

	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		// Columns are compared by exact class, so only ListOperationColumn instances are dropped
		// and subclasses of it stay.
		List<IListColumn> columnList = args.getListColumns().stream().filter(column -> column.getClass() != ListOperationColumn.class).collect(Collectors.toList());
		args.setListColumns(columnList);
	}

	@Override
	public void registerListener(EventObject e) {
		IFormView view = this.getView();
		BillList taskList =  (BillList)view.getControl("billlistap");
		// The listener makes the list call setFilter, which adds the same conditions that
		// beforeBindData sets.
		taskList.addSetFilterListener(this);
	}
	
	@Override
	public void setFilter(SetFilterEvent setFilterEvent) {
		JSONObject shardEntityInfoMap = (JSONObject)this.getView().getFormShowParameter().getCustomParam("shardEntityInfoMap");
		QFilter qFilter;
		if (shardEntityInfoMap != null) {
			qFilter = new QFilter("entitynumber","=",shardEntityInfoMap.getString("number"));
			if (this.getModel().getValue("version") != null)
				qFilter.and(new QFilter("version","=",this.getModel().getValue("version")));
		} else {
			qFilter = new QFilter("entitynumber", "=", this.getSelectedEntityNumberAndNameMap().get("number"));
		}
		Long archiConfigId = (Long)this.getModel().getValue("id");
		qFilter.and(new QFilter("archiconfigid","=", archiConfigId));
		setFilterEvent.getCustomQFilters().add(qFilter);
	}
}
