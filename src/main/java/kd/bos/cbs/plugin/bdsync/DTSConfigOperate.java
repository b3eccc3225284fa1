/*
 * Maintains data_sync_config rows for base-table broadcast into a business database. Each row is
 * identified by entity number, target route as REGION, and two fixed type values. saveToDtsConfig
 * inserts or updates the row. reSyncDtsConfig deletes the row and its snapshot and saves a fresh
 * copy. deleteDtsConfig removes every matching row found by direct SQL. After writing, the public
 * methods clear DataSyncConfigCache so that later reads do not use stale settings.
 */
package kd.bos.cbs.plugin.bdsync;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;
import kd.bos.orm.query.QFilter;

public class DTSConfigOperate {
    private static final String ENABLE_FIELD = "ENABLE";
    private static final String TIMINGSEQUENCE_FIELD = "TIMINGSEQUENCE";
    private static final String REGION_FIELD = "REGION";
    private static final String DESTINATIONTYPE_FIELD = "DESTINATIONTYPE";
    private static final String BUSINESSTYPE_FIELD = "BUSINESSTYPE";
    private static final String ENTITYNUMBER_FIELD = "ENTITYNUMBER";
    /**
     * Fixed destination and business types; together with entity number and region they select the
     * rows in every lookup in this class.
     */
    private static final String destinationType = "businessdb";
    private static final String businessType = "basetablebroadcast";

    /**
     * 删除已有配置及其快照后重新生成，会导致已经配置的库内数据全都重新同步。
     */
    public static void reSyncDtsConfig(String entityNumber, String targetRoute) {
        ORM orm = ORM.create();
        IDataEntityType dataSyncConfigType = orm.getDataEntityType("data_sync_config");

        QFilter q = new QFilter(ENTITYNUMBER_FIELD, "=", entityNumber).and(new QFilter(BUSINESSTYPE_FIELD, "=", businessType)).and(new QFilter(DESTINATIONTYPE_FIELD, "=", destinationType)).and(new QFilter(REGION_FIELD, "=", targetRoute)).and(new QFilter(ENTITYNUMBER_FIELD, "=", entityNumber));
        // 根据条件查询一行数据
        DynamicObject dataSyncConfigObject = orm.queryOne("data_sync_config", new QFilter[]{q});
        if (dataSyncConfigObject == null) {
            return;
        }

        // The old key serves only to delete the row and its snapshot. The replacement is a new
        // object, so it gets its own key, and it copies TIMINGSEQUENCE and ENABLE from the old
        // row.
        Object pkId = dataSyncConfigObject.get("id");

        DynamicObject newDynamicObject = orm.newDynamicObject("data_sync_config");
        newDynamicObject.set(BUSINESSTYPE_FIELD, businessType);
        newDynamicObject.set(ENTITYNUMBER_FIELD, entityNumber);
        newDynamicObject.set(DESTINATIONTYPE_FIELD, destinationType);
        newDynamicObject.set(REGION_FIELD, targetRoute);
        newDynamicObject.set(TIMINGSEQUENCE_FIELD, dataSyncConfigObject.get("TIMINGSEQUENCE"));
        newDynamicObject.set(ENABLE_FIELD, dataSyncConfigObject.get("ENABLE"));

        // The delete, the snapshot delete and the save share one new transaction. Any failure
        // marks it for rollback and is rethrown, so a failed rebuild keeps the old row and
        // snapshot.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                BusinessDataWriter.delete(dataSyncConfigType, new Object[]{pkId});
                deleteSnapshot(pkId);
                BusinessDataWriter.save(dataSyncConfigType, new Object[]{newDynamicObject});
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }

        // The cache is cleared only after the transaction closes; the early return for a missing
        // row skips this because nothing changed.
        DataSyncConfigCache.get().removeCache();
    }

    /**
     * 保存该菜单下的配置
     */
    public static void saveToDtsConfig(String entityNumber, String targetRoute, String timingSequence, boolean enable) {
        ORM orm = ORM.create();
        IDataEntityType dataSyncConfigType = orm.getDataEntityType("data_sync_config");
        QFilter q = new QFilter(ENTITYNUMBER_FIELD, "=", entityNumber).and(new QFilter(BUSINESSTYPE_FIELD, "=", businessType)).and(new QFilter(DESTINATIONTYPE_FIELD, "=", destinationType)).and(new QFilter(REGION_FIELD, "=", targetRoute)).and(new QFilter(ENTITYNUMBER_FIELD, "=", entityNumber));
        DynamicObject dataSyncConfigObject = orm.queryOne("data_sync_config", new QFilter[]{q});
        // A missing row means a new object is saved; a found row is changed in place and then
        // updated.
        boolean isInsert = dataSyncConfigObject == null;
        if (isInsert) {
            dataSyncConfigObject = orm.newDynamicObject("data_sync_config");
        }

        dataSyncConfigObject.set(BUSINESSTYPE_FIELD, businessType);
        dataSyncConfigObject.set(ENTITYNUMBER_FIELD, entityNumber);
        dataSyncConfigObject.set(DESTINATIONTYPE_FIELD, destinationType);
        dataSyncConfigObject.set(REGION_FIELD, targetRoute);
        // 未指定排序字段时不覆盖原值
        if (timingSequence != null) {
            dataSyncConfigObject.set(TIMINGSEQUENCE_FIELD, timingSequence);
        }
        // ENABLE is written on every call, unlike TIMINGSEQUENCE, which keeps its old value when
        // null is passed.
        dataSyncConfigObject.set(ENABLE_FIELD, enable);

        try (TXHandle tx = TX.requiresNew()) {
            if (isInsert) {
                BusinessDataWriter.save(dataSyncConfigType, new Object[]{dataSyncConfigObject});
            } else {
                BusinessDataWriter.update(dataSyncConfigType, new Object[]{dataSyncConfigObject});
            }
        }

        DataSyncConfigCache.get().removeCache();
    }

    /**
     * Deletes all rows for the entity, route and fixed types, using keys from a SQL query on
     * T_DTS_DATASYNCCONFIG. Snapshots are not touched here. The cache is cleared even when no row
     * matched.
     */
    public static void deleteDtsConfig(String entityNumber, String targetRoute) {
        List<Object> pkList = queryDtsPKS(entityNumber, targetRoute);
        if (!pkList.isEmpty()) {
            ORM orm = ORM.create();
            IDataEntityType dataSyncConfigType = orm.getDataEntityType("data_sync_config");
            BusinessDataWriter.delete(dataSyncConfigType, pkList.toArray(new Object[pkList.size()]));
        }
        DataSyncConfigCache.get().removeCache();
    }

    private static List<Object> queryDtsPKS(String entityNumber, String targetRoute) {
        // The parameter array below must follow this placeholder order: entity number, destination
        // type, region, business type.
        String querySearchDtsSql = "SELECT FID FROM T_DTS_DATASYNCCONFIG WHERE FENTITYNUMBER=? AND FDESTINATIONTYPE=? AND FREGION=? AND FBUSINESSTYPE=?";
        List<Object> pkList = new ArrayList(1);
        // Runs on the basedata route; try-with-resources closes the DataSet after the keys are
        // copied out.
        try (DataSet ds = DB.queryDataSet("", DBRoute.basedata, querySearchDtsSql, new Object[]{entityNumber, destinationType, targetRoute, businessType})) {
            for (Row row : ds) {
                pkList.add(row.get(0));
            }
        }
        return pkList;
    }

    /**
     * Deletes the snapshot whose fid equals the config row's primary key; reSyncDtsConfig calls it
     * inside its transaction.
     */
    private static void deleteSnapshot(Object fid) {
        String sql = "delete from  t_dts_syncconfigsnapshot where fid = ?";

        DB.execute(DBRoute.basedata, sql, new Object[]{fid});
    }
}
