/*
 * List data provider for sync setting rows that fills two display columns after the standard page
 * loads: sync status and a comma-separated list of relation tables. Enabled rows take their status
 * from BDSyncImpl; disabled rows show UNCONFIG. Relation tables are read from T_DTS_TABLE_CONFIG
 * joined with its entry table. When an entity has none stored, RelationTablesCache is asked to
 * flush that entity's tables before the list text is built.
 */
package kd.bos.cbs.plugin.bdsync;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.bdsync.BDSync;
import kd.bos.bdsync.BDSyncImpl;
import kd.bos.bdsync.DBSyncStatusMsg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;
import kd.bos.orm.datasync.agent.RelationTablesCache;
import kd.bos.orm.datasync.agent.TableInfo;

class StatusListDataProvider extends ListDataProvider{
    private static final String SYNC_STATUS = "syncstatus";
    private static final String RELATION_TABLE_INFO = "relationtableinfo";
    private static final String SYNC_STATUS_UNCONFIG = "UNCONFIG";
    /**
     * Empty pages, and pages whose entity type has no syncstatus property, come back untouched, so
     * lists without these columns also work with this provider.
     */
    @Override
    public DynamicObjectCollection getData(int start, int limit){
        DynamicObjectCollection rows = super.getData(start, limit);
        if (rows.isEmpty()) {
            return rows;
        }

        if(!rows.get(0).getDataEntityType().getProperties().containsKey(SYNC_STATUS)){
            return rows;
        }
        for(DynamicObject row : rows){
            BDSync bdSync = new BDSyncImpl();
            // The entity number is the id of the entitynumber reference, and the targetroute text
            // becomes a DBRoute for the status lookup.
            String entityNumber = (String) ((DynamicObject) row.get("entitynumber")).get("id");
            DBRoute targetRoute = DBRoute.of((String) row.get("targetroute"));
            boolean isEnable = row.getBoolean("enable");
            if(!isEnable){
                row.set(SYNC_STATUS, SYNC_STATUS_UNCONFIG);
            }else {
                DBSyncStatusMsg bdSyncStatusMsg = bdSync.getBDSyncStatusMsg(entityNumber,targetRoute);
                // A missing status message is shown as a single space instead of null.
                row.set(SYNC_STATUS, bdSyncStatusMsg == null? " " : bdSyncStatusMsg.getBdSyncStatusType());
            }

            // The tables are read once to decide on the flush and read again below to build the
            // text, so the text reflects the database after any flush.
            if(getRelationTableInfo(entityNumber).size() == 0){
                RelationTablesCache.get().flushRelationTables(entityNumber);
            }
            row.set(RELATION_TABLE_INFO, getrelationTableList(entityNumber));
        }

        return rows;
    }

    /**
     * Reads table and relation field pairs for one entity on the basedata route; with no ORDER BY,
     * the database decides the order.
     */
    private List<TableInfo> getRelationTableInfo(String entityNumber){
        List<TableInfo> tableInfos = new ArrayList<>();
        String selectSql = "SELECT FRELATIONTABLE,FRELATIONFIELD FROM T_DTS_TABLE_CONFIG JOIN T_DTS_TABLE_CONFIG_ENTRY ON T_DTS_TABLE_CONFIG.FID = T_DTS_TABLE_CONFIG_ENTRY.FID WHERE T_DTS_TABLE_CONFIG.FENTITYNUMBER=?";
        DB.query(DBRoute.basedata, selectSql, new Object[]{entityNumber}, resultSet -> {
            while (resultSet.next()) {
                tableInfos.add(new TableInfo(resultSet.getString("FRELATIONTABLE"), resultSet.getString("FRELATIONFIELD")));
            }
            return null;
        });
        return tableInfos;
    }

    /**
     * Stores the cached table infos for an entity as one header row plus one entry per table,
     * numbered by FSEQ from 1 with FCONFIGTYPE "1". Both inserts share a new transaction; a
     * failure marks it for rollback and is not rethrown.
     */
    private void saveRelationTableInfo(String entityNumber){
        Set<TableInfo> tableInfos = DataSyncConfigCache.get().getEntityTableInfos(entityNumber);

        String insertSql = "INSERT INTO T_DTS_TABLE_CONFIG(FID,FENTITYNUMBER) VALUES(?,?)";
        String insertEntrySql = "INSERT INTO T_DTS_TABLE_CONFIG_ENTRY(FID,FENTRYID,FSEQ,FRELATIONTABLE,FRELATIONFIELD,FCONFIGTYPE) VALUES(?,?,?,?,?,?)";

        long fid = DB.genLongId("T_DTS_TABLE_CONFIG");
        Object[] params = {fid, entityNumber};
        List<Object[]> entryParams = new ArrayList<>();
        int fseq = 1;
        for (TableInfo tableInfo : tableInfos) {
            long entryId = DB.genLongId("T_DTS_TABLE_CONFIG_ENTRY");
            Object[] entryParam = {fid, entryId, fseq, tableInfo.getTableName(), tableInfo.getRelationField(), "1"};
            entryParams.add(entryParam);
            fseq++;
        }

        TXHandle txHandle = TX.requiresNew();
        try{
            DB.execute(DBRoute.basedata, insertSql, params);
            DB.executeBatch(DBRoute.basedata, insertEntrySql, entryParams);
        } catch (Throwable throwable){
            txHandle.markRollback();
        }finally {
            txHandle.close();
        }
    }

    /**
     * Joins the table names with ", ", so three rows give "A, B, C" and one row gives just "A"; no
     * rows give an empty string, which getData stores as it is.
     */
    private String getrelationTableList(String entityNumber){
        List<TableInfo> tableInfos = getRelationTableInfo(entityNumber);
        StringBuilder tableInfosString = new StringBuilder();
        if(!tableInfos.isEmpty()){
            for(int i = 0; i < tableInfos.size() - 1; i++){
                tableInfosString.append(tableInfos.get(i).getTableName()).append(", ");
            }
            tableInfosString.append(tableInfos.get(tableInfos.size() - 1).getTableName());
        }

        return tableInfosString.toString();
    }
}
