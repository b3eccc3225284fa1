/*
 * Opens a line chart for one shard statistic record. Clicking the "bar_showchart" toolbar item
 * reads the current row of the "billlistap" list and loads that record's entity number by its
 * primary key. It then opens the "bos_cbs_shard_stat_line" form as a modal dialog, passing the id
 * and the entity number as custom parameters.
 */
package kd.bos.cbs.plugin.statistics.plugin.list;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.cbs.plugin.statistics.common.Constant.StatisticConst;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查看大表明细折线图
 *
 */
public class XDBStatisticsShowChart extends AbstractListPlugin implements StatisticConst {

    @Override
    public void registerListener(EventObject e) {
        // Registering "_toolbar_" is what routes the show-chart button into itemClick.
        addItemClickListeners(new String[] { "_toolbar_" });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("bar_showchart".equals(itemKey)) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
            // With no current row the click is silently ignored, and no message is shown.
            if (Objects.nonNull(currentSelectedRowInfo)) {
                Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
                // Only the entitynumber field is fetched, matched on the id of the selected row.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_cbs_shard_statistic",
                        "entitynumber",
                        new QFilter("id", "=", primaryKeyValue).toArray());

                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("bos_cbs_shard_stat_line");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                // The opened form receives the statistic id under "id" and the entity number under
                // "entityNumber". These key strings are the contract with that form.
                fsp.getCustomParams().put("id", primaryKeyValue);
                fsp.getCustomParams().put("entityNumber", dynamicObject.getString("entitynumber"));
                this.getView().showForm(fsp);
            }
        }
    }
}
