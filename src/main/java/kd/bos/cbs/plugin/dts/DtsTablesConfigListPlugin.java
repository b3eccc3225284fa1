/*
 * Requires the modify, view and reload list operations to run on exactly one selected record. It
 * carries out reload itself by flushing the cached relation tables of that record's entity and
 * refreshing the list.
 */
package kd.bos.cbs.plugin.dts;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.datasync.agent.RelationTablesCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * This plug-in adds operation to reload relation tables.
 */
public class DtsTablesConfigListPlugin extends AbstractListPlugin {

    private static final String RELOAD_BTN = "reload";
    private static final String MODIFY_BTN = "modify";
    private static final String VIEW_BTN = "view";

    private static final String ENTITY = "dts_tables_config";
    private static final String ENTITYNUMBER_FIELD = "entitynumber";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        FormOperate form = (FormOperate) args.getSource();
        String operateKey = form.getOperateKey();
        if (MODIFY_BTN.equals(operateKey) || VIEW_BTN.equals(operateKey) || RELOAD_BTN.equals(operateKey)){
            // Primary keys are collected into a set, so several selected rows of the same record
            // count once; no record and more than one record each cancel with their own tip.
            Set<Object> primaryKeyValueSet = new HashSet<>(1);
            for(ListSelectedRow listSelectedRow : selectedRows){
                primaryKeyValueSet.add(listSelectedRow.getPrimaryKeyValue());
            }
            int size = primaryKeyValueSet.size();
            if(size <= 0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要执行的数据。", "DtsTablesConfigListPlugin_1", "bos-cbs-plugin",new Object[0]));;
                args.setCancel(true);
                return;
            }
            if(size > 1){
                this.getView().showTipNotification(ResManager.loadKDString("只允许选择一条数据。", "DtsTablesConfigListPlugin_2", "bos-cbs-plugin",new Object[0]));;
                args.setCancel(true);
                return;
            }
        }
        if(RELOAD_BTN.equals(operateKey)){
            // Reload is done here and then cancelled, so the platform runs no further handling of
            // the operation.
            this.operateReload(selectedRows);
            args.setCancel(true);

        }
    }

    /**
     * Uses the first selected row, which the checks above make the only distinct record. It looks
     * up that row's entitynumber, flushes the RelationTablesCache entry for it, then refreshes the
     * list and reports success.
     */
    private void operateReload(ListSelectedRowCollection selectedRows){
        // 获取entityNumber
        Object fid = selectedRows.get(0).getPrimaryKeyValue();
        String entityNumber = this.getEntityNumber(fid);
        // 更新缓存
        RelationTablesCache.get().flushRelationTables(entityNumber);
        // 刷新页面
        this.getView().invokeOperation("refresh");
        this.getView().showSuccessNotification(ResManager.loadKDString("重新加载关联表成功。", "DtsTablesConfigListPlugin_0", "bos-cbs-plugin",new Object[0]));;
    }

    private String getEntityNumber(Object fid){
        // Reads the entitynumber field of the dts_tables_config row whose id is the selected
        // primary key.
        QFilter filter = new QFilter("id","=",fid);
        return (String) QueryServiceHelper.queryOne(ENTITY,ENTITYNUMBER_FIELD,new QFilter[]{filter}).get("entitynumber");
    }
}
