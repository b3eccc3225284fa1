/*
 * Implements the SDK Compensate contract by forwarding each call to a DtxTxDispatchService that is
 * resolved through ServiceLookup. SDK parameter and scene types are converted to and from the
 * service's own types with cglib BeanCopiers. Branch scene lists are converted item by item. The
 * two list queries return algo DataSets. Their columns come from listTxFields or listlogFields,
 * paired by position with a DataType array and with the value array appended for each row.
 * Transaction rows also get a BUSINESSIDS column, which is built from a single query on
 * t_cbs_dtx_business.
 */
package kd.bos.cbs.plugin.kdtx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.AppInfo;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.TxListType;
import kd.bos.kdtx.common.entity.TxBranchSceneInfo;
import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.bos.kdtx.common.entity.TxRetryInfo;
import kd.bos.kdtx.common.entity.TxSceneInfo;
import kd.bos.kdtx.common.param.ListTxInfoParam;
import kd.bos.kdtx.common.param.ListTxLogParam;
import kd.bos.kdtx.common.response.CompensateResponse;
import kd.bos.kdtx.common.service.DtxTxDispatchService;
import kd.bos.kdtx.sdk.compensate.Compensate;
import kd.bos.kdtx.sdk.entity.BaseTxBranchSceneInfo;
import kd.bos.kdtx.sdk.entity.BaseTxSceneInfo;
import kd.bos.kdtx.sdk.exception.DtxSdkException;
import kd.bos.kdtx.sdk.param.BaseListTxInfoParam;
import kd.bos.kdtx.sdk.param.BaseListTxLogParam;
import kd.bos.service.lookup.ServiceLookup;

import net.sf.cglib.beans.BeanCopier;

/**
 * 事务信息操作
 */
public class DtxCompensate implements Compensate {

  /**
   * There are 16 column names for the transaction list DataSet. Their order must match the
   * dataTypes array and the row array built in listTxInfoDataSet.
   */
  private static String[] listTxFields =
      new String[] {
        "XID",
        "STATUS",
        "SECONDSTATUS",
        "TX_CREATED_TIME",
        "TX_SCENEID",
        "TASK_COMMIT_RETRY_COUNT",
        "TASK_ROLLBACK_RETRY_COUNT",
        "MAN_COMMIT_RETRY_COUNT",
        "MAN_ROLLBACK_RETRY_COUNT",
        "TX_DESC",
        "TX_TYPE",
        "MODE",
        "PARENT_XID",
        "BUSINESSIDS",
        "SECOND_BRANCH_SEQ",
        "COMPENSATE_STATUS"
      };

  /**
   * There are 12 column names for the log DataSet. Their order must match the dataTypes array and
   * the row array in listTxLog.
   */
  private static String[] listlogFields =
      new String[] {
        "xid",
        "action_type",
        "branch_clazz",
        "branch_desc",
        "branch_xid",
        "remark",
        "trigger_type",
        "tx_desc",
        "start_time",
        "end_time",
        "result",
        "traceid"
      };

  /** 静态复制器 */
  private static BeanCopier baseTxSceneCopier =
      BeanCopier.create(BaseTxSceneInfo.class, TxSceneInfo.class, false);

  /**
   * Without a converter, BeanCopier copies only the properties whose names and types match. Branch
   * scene lists are therefore set explicitly after each copy.
   */
  private static BeanCopier txSceneCopier =
      BeanCopier.create(TxSceneInfo.class, BaseTxSceneInfo.class, false);

  private static BeanCopier txBranchSceneCopier =
      BeanCopier.create(TxBranchSceneInfo.class, BaseTxBranchSceneInfo.class, false);

  private static BeanCopier baseTxBranchSceneCopier =
      BeanCopier.create(BaseTxBranchSceneInfo.class, TxBranchSceneInfo.class, false);

  /**
   * Only matching properties are copied. The service-side TxListType is set separately from the
   * SDK list type in listTxInfoDataSet.
   */
  private static BeanCopier baseTxInfoCopier =
      BeanCopier.create(BaseListTxInfoParam.class, ListTxInfoParam.class, false);

  private static BeanCopier baseTxLogCopier =
      BeanCopier.create(BaseListTxLogParam.class, ListTxLogParam.class, false);

  /**
   * 人工重试事务
   *
   * @param infos 待处理事务id与分支xid数组
   * @return 重试结果
   */
  @Override
  public CompensateResponse manuallyRetry(List<Map<String, String>> infos) {
    // Each call resolves the dispatch service again through serviceLookup; nothing is cached.
    return serviceLookup(AppInfo.APP_ID.getName()).manuallyRetry(infos);
  }

  /**
   * TCC二阶段悬挂事务执行回滚
   *
   * @param xids 分支事务id集合
   * @return 处理结果
   */
  @Override
  public CompensateResponse prepareTimeoutRollback(List<String> xids) {
    return serviceLookup(AppInfo.APP_ID.getName()).prepareTimeoutRollback(xids);
  }

  @Override
  public Object listTxInfoDataSet(BaseListTxInfoParam baseListTxInfoParam) {
    ListTxInfoParam listTxInfoParam = new ListTxInfoParam();
    baseTxInfoCopier.copy(baseListTxInfoParam, listTxInfoParam, null);

    // 枚举值转换
    switch (baseListTxInfoParam.getBaseTxListType()) {
      case TX_ALL:
        listTxInfoParam.setTxListType(TxListType.TX_ALL);
        break;
      case EXCEPTION_TX_ALL:
        // Exception result types 1 to 4 each select one exception list type; for example, 3
        // selects EXCEPTION_TX_HANDEL_SUCCESS. Any other value throws a DtxSdkException before the
        // service is called.
        int compensateResultType = baseListTxInfoParam.getExceptionResultType();
        if (compensateResultType == 1) {
          listTxInfoParam.setTxListType(TxListType.EXCEPTION_TX_ALL);
        } else if (compensateResultType == 2) {
          listTxInfoParam.setTxListType(TxListType.EXCEPTION_TX_TO_HANDLE);
        } else if (compensateResultType == 3) {
          listTxInfoParam.setTxListType(TxListType.EXCEPTION_TX_HANDEL_SUCCESS);
        } else if (compensateResultType == 4) {
          listTxInfoParam.setTxListType(TxListType.EXCEPTION_TX_HANDEL_FAIL);
        } else {
          throw new DtxSdkException("invalid result type");
        }
        break;
      // Any SDK list type other than TX_ALL or EXCEPTION_TX_ALL is rejected.
      default:
        throw new DtxSdkException("invalid list type");
    }

    List<TxRetryInfo> txRetryInfos =
        serviceLookup(AppInfo.APP_ID.getName()).listTxInfoDataSet(listTxInfoParam);

    // The types are listed one per listTxFields entry in the same order; for example, TX_SCENEID
    // is a Long and TX_CREATED_TIME is a Timestamp.
    DataType[] dataTypes =
        new DataType[] {
          DataType.StringType,
          DataType.IntegerType,
          DataType.IntegerType,
          DataType.TimestampType,
          DataType.LongType,
          DataType.IntegerType,
          DataType.IntegerType,
          DataType.IntegerType,
          DataType.IntegerType,
          DataType.StringType,
          DataType.StringType,
          DataType.StringType,
          DataType.StringType,
          DataType.StringType,
          DataType.IntegerType,
          DataType.IntegerType,
        };
    DataSetBuilder builder =
        Algo.create("tcc_tx_list")
            .createDataSetBuilder(RowMetaFactory.createRowMeta(listTxFields, dataTypes));
    // 添加业务id
    Map<String, List<String>> resultMap = getBusinessIds(txRetryInfos);
    // The BUSINESSIDS value is the comma-joined list for the row's xid, or an empty string when
    // the map has no ids for it.
    for (TxRetryInfo info : txRetryInfos) {
      builder.append(
          new Object[] {
            info.getXid(),
            info.getStatus(),
            info.getSecondStatus(),
            info.getTxCreatedTime(),
            info.getTxSceneId(),
            info.getTaskCommitRetryCount(),
            info.getTaskRollbackRetryCount(),
            info.getManCommitRetryCount(),
            info.getManRollbackRetryCount(),
            info.getTxDesc(),
            info.getTxType(),
            info.getMode(),
            info.getParentXid(),
            getBusinessIdsString(resultMap, info.getXid()),
            info.getSecondBranchSeq(),
            info.getCompensateStatus()
          });
    }
    return builder.build();
  }

  @Override
  public Object listTxLog(BaseListTxLogParam baseListTxLogParam) {
    ListTxLogParam listTxLogParam = new ListTxLogParam();
    baseTxLogCopier.copy(baseListTxLogParam, listTxLogParam, null);

    List<TxLogInfo> logInfos =
        serviceLookup(AppInfo.APP_ID.getName()).listTxLog(listTxLogParam);

    // The types are parallel to listlogFields. The start_time and end_time columns take the log's
    // create and updated times.
    DataType[] dataTypes =
        new DataType[] {
          DataType.StringType,
          DataType.IntegerType,
          DataType.StringType,
          DataType.StringType,
          DataType.StringType,
          DataType.StringType,
          DataType.StringType,
          DataType.StringType,
          DataType.TimestampType,
          DataType.TimestampType,
          DataType.IntegerType,
          DataType.StringType
        };
    DataSetBuilder builder =
        Algo.create("tcc_tx_log")
            .createDataSetBuilder(RowMetaFactory.createRowMeta(listlogFields, dataTypes));

    for (TxLogInfo info : logInfos) {
      // For TCC transactions, the generic branch commit and rollback action codes are replaced
      // with TCC-specific codes. This changes the returned TxLogInfo objects before their rows are
      // appended.
      if (DtxType.TCC.getCode() == info.getTxType()
          && ActionType.BRANCH_COMMIT.getCode() == info.getActionType()) {
        info.setActionType(ActionType.BRANCH_COMMIT_TCC.getCode());
      }
      if (DtxType.TCC.getCode() == info.getTxType()
          && ActionType.BRANCH_ROLLBACK.getCode() == info.getActionType()) {
        info.setActionType(ActionType.BRANCH_ROLLBACK_TCC.getCode());
      }
      builder.append(
          new Object[] {
            info.getXid(),
            info.getActionType(),
            info.getBranchClazz(),
            info.getBranchDesc(),
            info.getBranchXid(),
            info.getRemark(),
            info.getTriggerType(),
            info.getTxDesc(),
            info.getCreateTime(),
            info.getUpdatedTime(),
            info.getResult(),
            info.getTraceId()
          });
    }
    return builder.build();
  }

  /**
   * 获取全局事务信息
   *
   * @return 全局事务信息
   */
  @Override
  public List<BaseTxSceneInfo> queryTxSceneInfo() {

    List<TxSceneInfo> txSceneInfoList =
        serviceLookup(AppInfo.APP_ID.getName()).queryTxSceneInfo();

    List<BaseTxSceneInfo> baseTxSceneInfoList = new ArrayList<>(txSceneInfoList.size());

    // 拷贝父对象属性
    for (TxSceneInfo txSceneInfo : txSceneInfoList) {
      BaseTxSceneInfo baseTxSceneInfo = new BaseTxSceneInfo();
      // Only the top-level scene properties are copied here, and branch scene lists are not
      // converted in this listing.
      txSceneCopier.copy(txSceneInfo, baseTxSceneInfo, null);
      baseTxSceneInfoList.add(baseTxSceneInfo);
    }
    return baseTxSceneInfoList;
  }

  /**
   * 新增或者更新全局事务信息
   *
   * @param baseTxSceneInfo 全局事务对象
   */
  @Override
  public void insertOrUpdateTxSceneInfo(BaseTxSceneInfo baseTxSceneInfo) {
    TxSceneInfo txSceneInfo = new TxSceneInfo();
    // 拷贝父类
    baseTxSceneCopier.copy(baseTxSceneInfo, txSceneInfo, null);

    // 拷贝分支事务list
    List<BaseTxBranchSceneInfo> baseBranchSceneInfoList =
        baseTxSceneInfo.getBranchSceneInfoList();
    // When the SDK list is null or empty, the service receives null rather than an empty list.
    List<TxBranchSceneInfo> branchSceneInfoList = null;
    if (baseBranchSceneInfoList != null && !baseBranchSceneInfoList.isEmpty()) {
      branchSceneInfoList = new ArrayList<>(baseBranchSceneInfoList.size());
      for (BaseTxBranchSceneInfo baseTxBranchSceneInfo : baseBranchSceneInfoList) {
        TxBranchSceneInfo txBranchSceneInfo = new TxBranchSceneInfo();
        baseTxBranchSceneCopier.copy(baseTxBranchSceneInfo, txBranchSceneInfo, null);
        branchSceneInfoList.add(txBranchSceneInfo);
      }
    }
    // The converted list is set explicitly, replacing whatever the BeanCopier may have copied for
    // this property.
    txSceneInfo.setBranchSceneInfoList(branchSceneInfoList);
    serviceLookup(AppInfo.APP_ID.getName()).insertOrUpdateTxSceneInfo(txSceneInfo);
  }

  /**
   * 根据id获取全局事务信息
   *
   * @param id 全局事务id
   * @return 全局事务对象
   */
  @Override
  public BaseTxSceneInfo getTxSceneInfoById(String id) {
    TxSceneInfo txSceneInfo =
        serviceLookup(AppInfo.APP_ID.getName()).getTxSceneInfoById(id);
    BaseTxSceneInfo baseTxSceneInfo = new BaseTxSceneInfo();
    // copy父属性
    txSceneCopier.copy(txSceneInfo, baseTxSceneInfo, null);

    // copy 分支事务list
    List<TxBranchSceneInfo> branchSceneInfoList = txSceneInfo.getBranchSceneInfoList();
    // Empty when the scene has no branches: the scene form reads its size.
    List<BaseTxBranchSceneInfo> baseTxBranchSceneInfoList = new ArrayList<>(0);
    if (branchSceneInfoList != null && !branchSceneInfoList.isEmpty()) {
      baseTxBranchSceneInfoList = new ArrayList<>(branchSceneInfoList.size());
      for (TxBranchSceneInfo branchSceneInfo : branchSceneInfoList) {
        BaseTxBranchSceneInfo baseTxBranchSceneInfo = new BaseTxBranchSceneInfo();
        // Each branch is copied into a new SDK object, so the returned list does not share
        // elements with the service's list.
        txBranchSceneCopier.copy(branchSceneInfo, baseTxBranchSceneInfo, null);
        baseTxBranchSceneInfoList.add(baseTxBranchSceneInfo);
      }
    }
    baseTxSceneInfo.setBranchSceneInfoList(baseTxBranchSceneInfoList);
    return baseTxSceneInfo;
  }

  /**
   * 解锁业务单据
   *
   * @param xid 分布式事务id
   */
  @Override
  public void unlockBusinessOrder(String xid) {
    serviceLookup(AppInfo.APP_ID.getName()).unlockBusinessOrder(xid);
  }

  /**
   * Reads the business ids for all listed transactions in one query that has an IN placeholder for
   * each xid. Null or empty input returns an empty map without querying, and this guard is
   * required because getParamString(0) throws. Only rows whose branch id is a single space or
   * empty are matched.
   */
  private Map<String, List<String>> getBusinessIds(List<TxRetryInfo> txRetryInfos) {
    Map<String, List<String>> resultMap = new HashMap<>();
    if (txRetryInfos == null || txRetryInfos.isEmpty()) {
      return resultMap;
    }
    String sql =
        "SELECT ctb.fxid as xid, ctb.fbusiness_id as businessId FROM t_cbs_dtx_business ctb WHERE ctb.fxid in ("
            + getParamString(txRetryInfos.size())
            + ")  AND (ctb.fbranch_id = ' ' OR ctb .fbranch_id = '')";
    // Placeholder values are bound in the same order as the list. Duplicate xids only repeat a
    // placeholder.
    Object[] params = txRetryInfos.stream().map(TxRetryInfo::getXid).toArray();
    return DB.query(
        DBRoute.base,
        sql,
        params,
        rs -> {
          // The first id creates the list and later ids are added only while it holds fewer than
          // 10, so each xid keeps at most 10 ids in result order.
          int maxSize = 10;
          while (rs.next()) {
            String xid = rs.getString("xid");
            String businessId = rs.getString("businessId");

            if (resultMap.containsKey(xid)) {
              if (resultMap.get(xid).size() < maxSize) {
                resultMap.get(xid).add(businessId);
              }
            } else {
              List<String> businessIds = new ArrayList<>();
              businessIds.add(businessId);
              resultMap.put(xid, businessIds);
            }
          }
          return resultMap;
        });
  }

  /**
   * Builds the comma-separated placeholder list, for example size 3 gives "?,?,?". Size 0 throws
   * StringIndexOutOfBoundsException from substring(0, -1).
   */
  private String getParamString(int size) {
    StringBuilder stringBuilder = new StringBuilder();
    for (int i = 0; i < size; i++) {
      stringBuilder.append("?,");
    }
    return stringBuilder.substring(0, stringBuilder.length() - 1);
  }

  /**
   * Joins the ids with ", " and cuts the trailing two characters, for example [A, B] gives "A, B".
   * Returns an empty string when the xid has no ids.
   */
  private String getBusinessIdsString(Map<String, List<String>> resultMap, String xid) {
    List<String> businessIds = resultMap.get(xid);
    if (businessIds == null || businessIds.isEmpty()) {
      return "";
    }
    StringBuilder stringBuilder = new StringBuilder();
    for (String s : businessIds) {
      stringBuilder.append(s).append(", ");
    }
    return stringBuilder.substring(0, stringBuilder.length() - 2);
  }

  /**
   * The given app id is first resolved to the serving app's id, then a DtxTxDispatchService is
   * looked up for that app.
   */
  private static DtxTxDispatchService serviceLookup(String appId) {
    DtxTxDispatchService service = null;
    String serviceAppId = ServiceLookup.getServiceAppId(appId);
    service =
        (DtxTxDispatchService) ServiceLookup.lookup(DtxTxDispatchService.class, serviceAppId);
    return service;
  }
}
