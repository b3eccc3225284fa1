/*
 * Handles hyperlink clicks in the sharding archive kanban list. It first checks that the clicked
 * record still exists. For the configid_name column, it rebuilds the kanban's route detail from
 * the entity's current sharding configs and index route. It then opens the kanban bill for editing
 * in a new main tab in place of the default navigation. A failed rebuild is only logged, and the
 * form still opens.
 */
package kd.bos.cbs.plugin.sharding.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.statistics.common.util.XDBStatisticsHelper;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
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

public class ShardingArchiKanbanListPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(ShardingArchiKanbanListPlugin.class);

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs hyperEvt) {
        String fieldName = hyperEvt.getFieldName();
        BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent) hyperEvt.getHyperLinkClickEvent();
        String entityNumber = linkClickEvent.getCurrentRow().getNumber();
        // The primary key is cast to long; the same fid is used for the existence check and as the
        // owner of the rebuilt detail rows.
        long fid = (long) ((BillListHyperLinkClickEvent) hyperEvt.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
        if(!QueryServiceHelper.exists("bos_cbs_shard_archikanban", fid)){
            getView().showMessage(ResManager.loadKDString("数据已不存在，请刷新页面。", "ShardingArchiListPlugin_4", "bos-cbs-plugin", new Object[0]));
            hyperEvt.setCancel(true);
            return;
        }
        // Only this column refreshes route detail; other links go straight to opening the bill.
        if ("configid_name".equals(fieldName)) {
            try {
                reinitShardArchiRoute(entityNumber, fid);
            } catch (Exception e) {
                log.error("reinitShardArchiRoute occur an error: " + e.getMessage(), e);
            }
        }
        // The bill opened is keyed by the list's current selected row, not by fid.
        ListSelectedRow row = ((BillList) hyperEvt.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo();
        BillShowParameter fsp = new BillShowParameter();
        fsp.setFormId("bos_cbs_shard_archikanban");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setStatus(OperationStatus.EDIT);
        fsp.setPkId(row.getPrimaryKeyValue());
        fsp.setCaption(ResManager.loadKDString("分库看板", "ShardingArchiKanbanListPlugin_1", "bos-cbs-plugin", new Object[0]));
        this.getView().showForm(fsp);
        // Cancelling stops the list's own hyperlink handling, so only the form opened above
        // appears.
        hyperEvt.setCancel(true);
    }

    /**
     * Collects one detail entity for each physical shard table of each sharding config, recording
     * the table name, its route from the main table's index route, and the table type. It then
     * replaces the kanban's stored detail. Any exception raised before the loop reaches the
     * caller, which logs it, and the stored detail is left untouched.
     */
    private void reinitShardArchiRoute(String entityNumber, long fid) {
        IDataEntityType dt = ORM.create().getDataEntityType(entityNumber);
        String dbRouteKey = dt.getDBRouteKey();
        ShardConfigEntity configEntity = ShardConfigRepository.get().loadConfig(entityNumber);
        List<ShardingConfig> shardingConfigs = configEntity.toShardingConfigs(false);
        MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider().getConfigByEntity(entityNumber);
        ShardingIndexRoute indexRoute = mainConfig.getOptions().getIndexRoute();
        // Filled from inside the lambda below; a list is used because only the reference needs to
        // be effectively final.
        List<ShardArchiKanbanDetailEntity> detailEntities = new ArrayList<>();
        for (ShardingConfig config : shardingConfigs) {
            String tableName = config.getTable();
            String typeFromConfig = XDBStatisticsHelper.getTypeFromConfig(config);
            try {
                // Each config lists its shard tables under a table-manager context bound to the
                // entity's route; if one config fails, the error is logged and its tables are left
                // out of the rebuilt detail.
                DB.__setupExtContextForUsingXdbTableManager(DBRoute.of(dbRouteKey), false,
                        () -> {
                            String[] shardingTable = XDBConfig.getTableManager().getShardingTable(tableName);
                            for (String shardTable : shardingTable) {
                                String shardRoute = indexRoute.getRoute(shardTable);
                                ShardArchiKanbanDetailEntity entity = new ShardArchiKanbanDetailEntity();
                                entity.setShardtable(shardTable);
                                entity.setRoute(shardRoute);
                                entity.setTabletype(typeFromConfig);
                                detailEntities.add(entity);
                            }
                            return null;
                        }
                );
            } catch (Exception exception) {
                log.error(exception.getMessage(), exception);
            }
        }
        ShardArchiKanbanRepository kanbanRepository = ShardArchiKanbanRepository.get();
        ShardArchiKanbanEntity kanbanEntity = kanbanRepository.loadShardArchiKanban(entityNumber);
        // Clear-then-insert makes the rebuild a replacement rather than an append; the clear uses
        // the kanban id loaded by entity number, while the insert uses the clicked fid.
        kanbanRepository.clearShardArchiKanbanRouteDetail(kanbanEntity.getId());
        kanbanRepository.insertShardArchiKanbanRouteDetail(detailEntities, fid);
    }
}
