/*
 * Lists the detail rows of one statistics record in the billlistap list and opens a selected
 * detail for editing. The list is limited to the record's entity number and primary key in two
 * places: once in beforeBindData and again on each list query through the SetFilterListener that
 * registerListener installs. The showdetail operation opens the selected row's detail form as a
 * modal in edit status, and closing that form refreshes this view.
 */
package kd.bos.cbs.plugin.statistics.plugin.edit;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.statistics.common.Constant.StatisticConst;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

public class XDBStatisticsShowDetailPlugin extends AbstractFormPlugin implements SetFilterListener, StatisticConst {


    @Override
    public void beforeBindData(EventObject e) {
        IDataModel model = getModel();
        BillList detailList = (BillList) this.getView().getControl("billlistap");
        DynamicObject baseEntity = (DynamicObject) model.getValue("entitynumber");
        // With no entity chosen the number stays null and the filter compares entitynumber with
        // null.
        String number = null;
        if (baseEntity != null) {
            RefEntityType rdType = (RefEntityType) baseEntity.getDataEntityType();
            number = baseEntity.getString(rdType.getNumberProperty());
        }
        detailList.setFilter(new QFilter("entitynumber", "=", number).and(new QFilter("statistic", "=", model.getDataEntity().getPkValue())));
    }

    @Override
    public void registerListener(EventObject e) {
        IFormView view = this.getView();
        BillList taskList = (BillList) view.getControl("billlistap");
        // This listener must be added before the list loads, or setFilter is never called for list
        // queries.
        taskList.addSetFilterListener(this);
    }

    /**
     * 按钮执行后触发事件，弹出统计详情二级页面
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("showdetail".equals(operateKey)) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            // Reads the current selected row of the list, so a row must be selected when
            // showdetail runs.
            Object primaryKeyValue = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            BillShowParameter bsp = new BillShowParameter();
            bsp.setStatus(OperationStatus.EDIT);
            bsp.setFormId("bos_cbs_shard_stat_detail");
            bsp.getOpenStyle().setShowType(ShowType.Modal);
            bsp.setPkId(primaryKeyValue);
            // The action id here has to match the case in closedCallBack.
            bsp.setCloseCallBack(new CloseCallBack(this, "DETAIL_FORM_CALL_BACK"));
            this.getView().showForm(bsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        switch (closedCallBackEvent.getActionId()) {
            case "DETAIL_FORM_CALL_BACK":
                // Reloads the view so changes saved in the detail form show in the list.
                this.getView().invokeOperation("refresh");
                break;
            default:
        }
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        IDataModel model = getModel();
        DynamicObject baseEntity = (DynamicObject) model.getValue("entitynumber");
        String number = null;
        if (baseEntity != null) {
            RefEntityType rdType = (RefEntityType) baseEntity.getDataEntityType();
            number = baseEntity.getString(rdType.getNumberProperty());
        }
        // Adds the same entity-number and record filter as beforeBindData to the query's custom
        // filters instead of replacing them.
        setFilterEvent.getCustomQFilters().add(new QFilter("entitynumber", "=", number).and(new QFilter("statistic", "=", model.getDataEntity().getPkValue())));
    }
}
