/*
 * Backs a kanban form for one entity's archive configuration, whose bill list of archive tasks is
 * filtered to the form's entitynumber and archiconfig_id. Each operation first checks that the
 * kanban record still exists and is cancelled if it does not. The refresh operation rebuilds the
 * stored list of physical shard tables, their routes and table types from the entity's sharding
 * configuration. The showdetail operation opens the selected task in a new tab.
 */
package kd.bos.cbs.plugin.sharding.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.statistics.common.util.XDBStatisticsHelper;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.entity.ShardArchiKanbanDetailEntity;
import kd.bos.xdb.entity.ShardArchiKanbanEntity;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.repository.ShardArchiKanbanRepository;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingIndexRoute;

public class ShardingArchiKanbanEditPlugin extends ShardingCommonPlugin implements SetFilterListener {

    private static final Log log = LogFactory.getLog(ShardingArchiKanbanEditPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        BillList taskList = this.getView().getControl("config_billlistap");
        IDataModel model = this.getModel();
        // Limits the task list to tasks whose entitynumber and config match this record; setFilter
        // adds the same condition when the list filters through the listener.
        QFilter qFilter = new QFilter("entitynumber", "=", model.getValue("entitynumber")).and(new QFilter("config", "=", this.getModel().getValue("archiconfig_id")));
        taskList.setFilter(qFilter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate op = (FormOperate) args.getSource();
        String operateKey = op.getOperateKey();
        IDataModel model = this.getModel();
        Object pkId = model.getDataEntity().getPkValue();
        // The primary key is cast straight to long, so the entity's key value must be a Long.
        long id = (long) pkId;
        // If the record has been deleted since the form opened, the operation is cancelled,
        // nothing is refreshed and super is not called.
        if (!QueryServiceHelper.exists("bos_cbs_shard_archikanban", id)) {
            this.getView().showMessage(ResManager.loadKDString("数据可能已不存在，请重新打开页面。",
                    "ShardingArchiEditPlugin_1", "bos-cbs-plugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        if ("refresh".equals(operateKey)) {
            // The route detail is rebuilt before super carries on with the operation.
            reinitShardArchiRoute((String) model.getValue("entitynumber"), id);
        }
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("showdetail".equals(operateKey)) {
            BillList billList = this.getView().getControl("config_billlistap");
            // The task form opens on the row currently selected in the list, using that row's key
            // as its pkId.
            Object primaryKeyValue = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            BillShowParameter bsp = new BillShowParameter();
            bsp.setStatus(OperationStatus.EDIT);
            bsp.setFormId("bos_cbs_shard_task");
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bsp.setCaption(ResManager.loadKDString("分表归档任务", "ShardingConfigShowTaskEditPlugin_1",
                    "bos-cbs-plugin", new Object[0]));
            bsp.setPkId(primaryKeyValue);
            bsp.setCloseCallBack(new CloseCallBack(this, "TASK_FORM_CALL_BACK"));
            this.getView().showForm(bsp);
        }
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        IDataModel model = this.getModel();
        QFilter qFilter = new QFilter("entitynumber", "=", model.getValue("entitynumber")).and(new QFilter("config", "=", this.getModel().getValue("archiconfig_id")));
        // Adds to the event's custom filters rather than replacing them, using the same condition
        // as beforeBindData.
        setFilterEvent.getCustomQFilters().add(qFilter);
    }

    private void reinitShardArchiRoute(String entityNumber, long fid) {
        IDataEntityType dt = ORM.create().getDataEntityType(entityNumber);
        String dbRouteKey = dt.getDBRouteKey();

        //加载实体的分片配置
        ShardConfigEntity configEntity = ShardConfigRepository.get().loadConfig(entityNumber);
        // Each ShardingConfig names one logical table; the loop below expands each into its
        // physical shard tables.
        List<ShardingConfig> shardingConfigs = configEntity.toShardingConfigs(false);

        // 获取索引路由
        MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider().getConfigByEntity(entityNumber);
        // indexRoute maps a physical shard table name to the route string stored on each detail
        // row.
        ShardingIndexRoute indexRoute = mainConfig.getOptions().getIndexRoute();

        List<ShardArchiKanbanDetailEntity> detailEntities = new ArrayList<>();

        for (ShardingConfig config : shardingConfigs) {
            String tableName = config.getTable();

            String typeFromConfig = XDBStatisticsHelper.getTypeFromConfig(config);

            try {
                // Shard tables are listed inside the context set up for the entity's own DB route,
                // and the callback returns null only because it must return a value. An exception
                // for one logical table is logged and that table's shards are left out, while the
                // other tables are still collected.
                DB.__setupExtContextForUsingXdbTableManager(DBRoute.of(dbRouteKey), false, () -> {
                    String[] shardingTable = XDBConfig.getTableManager().getShardingTable(tableName);

                    for (String shardTable : shardingTable) {
                        ShardArchiKanbanDetailEntity entity = new ShardArchiKanbanDetailEntity();

                        String shardRoute = indexRoute.getRoute(shardTable);
                        entity.setShardtable(shardTable);
                        entity.setRoute(shardRoute);
                        entity.setTabletype(typeFromConfig);

                        detailEntities.add(entity);
                    }

                    return null;
                });
            } catch (Exception exception) {
                log.error(exception.getMessage(), exception);
            }


        }

        ShardArchiKanbanRepository kanbanRepository = ShardArchiKanbanRepository.get();
        ShardArchiKanbanEntity kanbanEntity = kanbanRepository.loadShardArchiKanban(entityNumber);
        // Old details are cleared before the new ones are inserted, so a refresh replaces the
        // route list instead of appending to it; if every table failed, the list is left empty.
        kanbanRepository.clearShardArchiKanbanRouteDetail(kanbanEntity.getId());
        kanbanRepository.insertShardArchiKanbanRouteDetail(detailEntities, fid);
    }

}
