/*
 * Restricts the embedded task list config_billlistap to tasks of one entity and of the
 * configuration being shown, and opens a selected task in a new tab. The same filter rule is set
 * in two places: beforeBindData sets it on the list directly, and the setFilter listener adds it
 * to the filter event. The entity number comes from the shardEntityInfoMap custom param when one
 * of its task flags is true; otherwise it comes from the entity picked in the model. When a task
 * form opened from here closes, this form is refreshed.
 */
package kd.bos.cbs.plugin.sharding.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

/**
 * 索引迁移和分表归档任务公共插件
 */
public class ShardingConfigShowTaskEditPlugin extends ShardingCommonPlugin implements SetFilterListener {

    /**
     * 过滤分片表单列表
     * kd.bos.list.BillList.setFilter
     */
    @Override
    public void beforeBindData(EventObject e) {
        BillList taskList = this.getView().getControl("config_billlistap");
        // When present, the param is cast to a JSONObject. Both flags are read as strings, so a
        // missing flag counts as false.
        Object obj = this.getView().getFormShowParameter().getCustomParam("shardEntityInfoMap");
        QFilter qFilter = null;
        if (obj != null) {
            JSONObject shardEntityInfoMap = (JSONObject) obj;
            boolean isIndexMoveForm = Boolean.parseBoolean(shardEntityInfoMap.getString("indexMoveTask"));
            boolean isShardArchiForm = Boolean.parseBoolean(shardEntityInfoMap.getString("shardArchiTask"));
            // Both task kinds take the number from the param. Only when neither flag is true is
            // the number taken from the model instead.
            if (isShardArchiForm) {
                qFilter = new QFilter("entitynumber", "=", shardEntityInfoMap.getString("number")).and(new QFilter("config", "=", this.getModel().getDataEntity().getPkValue()));
            } else if (isIndexMoveForm) {
                qFilter = new QFilter("entitynumber", "=", shardEntityInfoMap.getString("number")).and(new QFilter("config", "=", this.getModel().getDataEntity().getPkValue()));
            } else {
                Map<String, String> shardEntityInfoMap2 = getSelectedEntityNumberAndNameMap();
                qFilter = new QFilter("entitynumber", "=", shardEntityInfoMap2.get("number")).and(new QFilter("config", "=", this.getModel().getDataEntity().getPkValue()));
            }
        } else {
            Map<String, String> shardEntityInfoMap = getSelectedEntityNumberAndNameMap();
            // With no entity picked, the number is null and the filter is built with that null
            // value.
            qFilter = new QFilter("entitynumber", "=", shardEntityInfoMap.get("number")).and(new QFilter("config", "=", this.getModel().getDataEntity().getPkValue()));
        }
        taskList.setFilter(qFilter);
    }

    @Override
    public void registerListener(EventObject e) {
        IFormView view = this.getView();
        BillList taskList = view.getControl("config_billlistap");
        // Registering here makes the list call setFilter below, which adds the same rule as
        // beforeBindData.
        taskList.addSetFilterListener(this);
    }

    /**
     * 选中行打开任务详情，查看日志
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("showdetail".equals(operateKey)) {
            BillList billList = this.getView().getControl("config_billlistap");
            // The currently selected row's primary key is used to open that task in edit mode.
            Object primaryKeyValue = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            //打开页面
            BillShowParameter bsp = new BillShowParameter();
            bsp.setStatus(OperationStatus.EDIT);
            bsp.setFormId("bos_cbs_shard_task");
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            Object obj = this.getView().getFormShowParameter().getCustomParam("shardEntityInfoMap");
            if (obj != null) {
                JSONObject shardEntityInfoMap = (JSONObject) obj;
                boolean isIndexMoveForm = Boolean.parseBoolean(shardEntityInfoMap.getString("indexMoveTask"));
                boolean isShardArchiForm = Boolean.parseBoolean(shardEntityInfoMap.getString("shardArchiTask"));
                // The caption names the task kind. Without the param, or without either flag, the
                // task form keeps its own caption.
                if (isShardArchiForm) {
                    bsp.setCaption(ResManager.loadKDString("分表归档任务", "ShardingConfigShowTaskEditPlugin_1",
                            "bos-cbs-plugin", new Object[0]));
                } else if (isIndexMoveForm) {
                    bsp.setCaption(ResManager.loadKDString("索引迁移任务", "ShardingConfigShowTaskEditPlugin_0",
                            "bos-cbs-plugin", new Object[0]));
                }
            }
            bsp.setPkId(primaryKeyValue);
            // This callback id matches the refresh case in closedCallBack below.
            bsp.setCloseCallBack(new CloseCallBack(this, "TASK_FORM_CALL_BACK")); //传递刷新页面参数
            this.getView().showForm(bsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "TASK_FORM_CALL_BACK":
                // Reloads the form so the task list is read again after the detail tab closes.
                this.getView().invokeOperation("refresh");
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        Object obj = this.getView().getFormShowParameter().getCustomParam("shardEntityInfoMap");
        QFilter qFilter = null;
        if (obj != null) {
            JSONObject shardEntityInfoMap = (JSONObject) obj;
            boolean isIndexMoveForm = Boolean.parseBoolean(shardEntityInfoMap.getString("indexMoveTask"));
            boolean isShardArchiForm = Boolean.parseBoolean(shardEntityInfoMap.getString("shardArchiTask"));
            if (isShardArchiForm) {
                qFilter = new QFilter("entitynumber", "=", shardEntityInfoMap.getString("number")).and(new QFilter("config", "=", this.getModel().getDataEntity().getPkValue()));
            } else if (isIndexMoveForm) {
                qFilter = new QFilter("entitynumber", "=", shardEntityInfoMap.getString("number")).and(new QFilter("config", "=", this.getModel().getDataEntity().getPkValue()));
            } else {
                Map<String, String> shardEntityInfoMap2 = getSelectedEntityNumberAndNameMap();
                qFilter = new QFilter("entitynumber", "=", shardEntityInfoMap2.get("number")).and(new QFilter("config", "=", this.getModel().getDataEntity().getPkValue()));
            }
        } else {
            Map<String, String> shardEntityInfoMap = getSelectedEntityNumberAndNameMap();
            qFilter = new QFilter("entitynumber", "=", shardEntityInfoMap.get("number")).and(new QFilter("config", "=", this.getModel().getDataEntity().getPkValue()));
        }
        // The filter is added alongside any custom filters already held by the event.
        setFilterEvent.getCustomQFilters().add(qFilter);
    }
}
