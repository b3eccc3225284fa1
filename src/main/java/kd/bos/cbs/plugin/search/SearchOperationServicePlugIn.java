/*
 * Keeps a data transfer configuration in step with each quick search configuration as it is saved
 * or deleted. beginOperationTransaction routes the save and delete operation keys to operateSave
 * and operateDelete, and both look up the link row in t_ft_qs_dts through querySearchDts, whose
 * result carries a zero dtsId when no link exists. Save either creates a data_sync_config record
 * plus a link row, or rewrites the linked record; delete removes each linked record and then its
 * link rows. A KDException in either path is logged, marks the operation cancelled and is
 * rethrown.
 */
package kd.bos.cbs.plugin.search;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class SearchOperationServicePlugIn extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(SearchOperationServicePlugIn.class);

    private static final String ENTITY_NUMBER = "entitynumber";
    private static final String REGION = "region";
    private static final String SYNC_FIELDS = "entityfields";
    private static final String TIMING_FIELD = "timingsequence";
    private static final String OPERATE_SAVE = "save";
    private static final String OPERATE_DELETE = "delete";
    private static final String FEILD_ENABLE = "enable";
    private static final String FEILD_NUMBER = "number";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        try {
            String operationKey = e.getOperationKey();
            if (operationKey.equals(OPERATE_SAVE)) {
                this.operateSave(e);
            } else if (operationKey.equals(OPERATE_DELETE)) {
                this.operateDelete(e);
            }
        } catch (KDException exception) {
            throw exception;
        }
    }

    /**
     * 快速检索配置保存：数据传输与快速检索关系数据保存
     */
    private void operateSave(BeginOperationTransactionArgs e) throws KDException {
        try {
            DynamicObject dynamicObjects[] = e.getDataEntities();
            // Only the first data entity is read; its primary key must be a Long and is the search
            // id stored in the link table.
            long fidSearch = (Long)dynamicObjects[0].getPkValue();
            ORM orm = ORM.create();
            IDataEntityType dataSyncConfigType = orm.getDataEntityType("data_sync_config");
            // 判断是否已经存在数据传输配置
            int count = 0;
            long dtsId = 0;
            SearchDts searchDts = querySearchDts(fidSearch);
            dtsId = searchDts.getDtsId();
            if (dtsId > 0) {
                ++count;
            }
            // The source entity is stored by its number, read from the entitynumber reference of
            // the saved configuration.
            String entityType = ((DynamicObject)dynamicObjects[0].get(ENTITY_NUMBER)).getString("number"); // 源实体
            String region = dynamicObjects[0].getString(REGION); // 域
            String timingField = dynamicObjects[0].getString(TIMING_FIELD); // 增量字段
            String syncFields = dynamicObjects[0].getString(SYNC_FIELDS); // 同步字段
            boolean feildEnable = dynamicObjects[0].getBoolean(FEILD_ENABLE); // 启用状态
            if (count == 0) {
                // 插入数据传输配置
                DynamicObject dataSyncConfigObject = orm.newDynamicObject("data_sync_config");
                dataSyncConfigObject.set("businesstype", "quicksearch");
                dataSyncConfigObject.set("entitynumber", entityType);
                dataSyncConfigObject.set("destinationtype", "fulltext");
                dataSyncConfigObject.set(REGION, region);
                dataSyncConfigObject.set(TIMING_FIELD, timingField);
                dataSyncConfigObject.set(SYNC_FIELDS, syncFields);
                dataSyncConfigObject.set(FEILD_ENABLE, feildEnable);
                Object[] data = BusinessDataWriter.save(dataSyncConfigType, new Object[] {dataSyncConfigObject});
                // A null or empty save result aborts through KDException, which the catch below
                // logs before cancelling the operation.
                if (null == data || data.length <= 0) {
                    throw new KDException(BosErrorCode.otherUnknow, "save dataSyncConfig error");
                }
                // 插入快速检索关系数据
                dtsId = ((DynamicObject)data[0]).getLong("id");
                String insertSql = "insert into t_ft_qs_dts(fid, fsearchid,fdtsid) values(?,?,?)";
                List<Object[]> insertParamsList = new ArrayList<>();
                insertParamsList.add(new Object[] {DB.genGlobalLongId(), fidSearch, dtsId});
                DB.executeBatch(DBRoute.basedata, insertSql, insertParamsList);
            } else if (count > 0) {
                // 更新数据传输配置
                QFilter q = new QFilter("id", "=", dtsId); // 过滤条件
                QFilter[] filters = new QFilter[] {q};
                DynamicObject dynamicObject = orm.queryOne("data_sync_config", filters);
                if (dynamicObject != null) {
                    dynamicObject.set("businesstype", "quicksearch");
                    dynamicObject.set("entitynumber", entityType);
                    dynamicObject.set("destinationtype", "fulltext");
                    dynamicObject.set(REGION, region);
                    dynamicObject.set(TIMING_FIELD, timingField);
                    dynamicObject.set(SYNC_FIELDS, syncFields);
                    dynamicObject.set(FEILD_ENABLE, feildEnable);
                    BusinessDataWriter.update(dataSyncConfigType, new Object[] {dynamicObject});
                }
            }
        } catch (KDException kDException) {
            logger.error("quick search save error. ", kDException);
            // The operation is flagged cancelled before the exception is rethrown.
            e.setCancelOperation(true);
            throw kDException;
        }
    }

    /**
     * 快速检索配置删除：数据传输删除
     */
    private void operateDelete(BeginOperationTransactionArgs e) throws KDException {
        try {
            DynamicObject dynamicObjects[] = e.getDataEntities();
            ORM orm = ORM.create();
            IDataEntityType dataSyncConfigType = orm.getDataEntityType("data_sync_config");
            String deleteSql = "delete from t_ft_qs_dts where fid = ?";
            List<Object[]> deleteParamsList = new ArrayList<>();
            long fidSearch;
            // Each deleted configuration is looked up by its id; configurations without a link are
            // skipped.
            for (DynamicObject dynamicObject : dynamicObjects) {
                fidSearch = dynamicObject.getLong("id");
                SearchDts searchDts = querySearchDts(fidSearch);
                if (searchDts.getDtsId() > 0) {
                    // 删除数据传输配置
                    BusinessDataWriter.delete(dataSyncConfigType, new Object[] {searchDts.getDtsId()});
                    deleteParamsList.add(new Object[] {searchDts.getId()});
                }
            }
            // All queued link rows are removed in one batch after the transfer records are
            // deleted.
            DB.executeBatch(DBRoute.basedata, deleteSql, deleteParamsList);
        } catch (KDException kDException) {
            logger.error("quick search delete error. ", kDException);
            e.setCancelOperation(true);
            throw kDException;
        }
    }

    /**
     * 根据快速检索查询数据传输
     */
    private SearchDts querySearchDts(long fidSearch) {
        // All ids start at zero, which callers read as no link.
        SearchDts searchDts = new SearchDts();
        String querySearchDtsSql = "select fid, fsearchid, fdtsid from t_ft_qs_dts where fsearchid = ?";
        try (DataSet ds = DB.queryDataSet("", DBRoute.basedata, querySearchDtsSql, new Object[] {fidSearch})) {
            Iterator<Row> itor = ds.iterator();
            while (itor.hasNext()) {
                Row row = itor.next();
                // The first row with a non-null fdtsid wins; any further rows for the same search
                // id are ignored.
                if (row.getLong("fdtsid") != null) {
                    searchDts.setId(row.getLong("fid"));
                    searchDts.setSearchId(row.getLong("fsearchid"));
                    searchDts.setDtsId(row.getLong("fdtsid"));
                    break;
                }
            }
        }
        return searchDts;
    }


    /**
     * Holder for one t_ft_qs_dts row: id is the link's fid, searchId the quick search
     * configuration, dtsId the data_sync_config record, and a zero dtsId means none was found.
     */
    private static class SearchDts {
        private long id;
        private long searchId;
        private long dtsId;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public long getSearchId() {
            return searchId;
        }

        public void setSearchId(long searchId) {
            this.searchId = searchId;
        }

        public long getDtsId() {
            return dtsId;
        }

        public void setDtsId(long dtsId) {
            this.dtsId = dtsId;
        }
    }

}
