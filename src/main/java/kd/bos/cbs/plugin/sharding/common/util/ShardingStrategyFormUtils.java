/*
 * Helpers for sharding archive forms: a distributed lock held across calls, selection of entity
 * fields usable for sharding, parsing of parameter text, and appending to a capped log text.
 * shardingLock takes the lock on a pool thread that keeps it while waiting on a monitor, and
 * stores that monitor in a thread-local; releaseShardingConfigLock, called later on the same
 * thread, wakes the pool thread so it unlocks.
 */
package kd.bos.cbs.plugin.sharding.common.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.service.ShardTaskService;

/**
 * 分表归档标准表单常用方法
 */
public class ShardingStrategyFormUtils {

  /**
   * Per caller thread, the monitor of the lock that thread holds; set only when shardingLock
   * succeeds.
   */
  private static ThreadLocal<Object> thSyncObject = ThreadLocals.create();

  /**
   * 获取分表配置分布式锁名称。
   */
  public static String getShardingConfigLockKey(String accountId, String entityName) {
    return "/xdbsharding/config_dispatch/" + accountId + "/" + entityName;
  }

  /**
   * Returns TRUE when the lock was taken, FALSE when tryLock failed, and null when an exception
   * occurred. Type "config" uses the configuration key; any other type uses the task key. The pool
   * thread unlocks on release or after 10 seconds, whichever comes first.
   */
  public static Boolean shardingLock(String type, final String entityName) {
    // The caller blocks on this latch until the pool thread has reached one of its three outcomes.
    final CountDownLatch cd = new CountDownLatch(1);
    final AtomicBoolean ret = new AtomicBoolean(false);
    final AtomicBoolean zkRunning = new AtomicBoolean(true);
    final Object syncObject = new Object();
    ThreadPools.executeOnce("shardingLock", () -> {
      String lockKey;
      if ("config".equals(type)) {
        lockKey = getShardingConfigLockKey(RequestContext.get().getAccountId(), entityName);
      } else {
        lockKey = ShardTaskService.getShardTaskLockKey(RequestContext.get().getAccountId(), entityName);
      }
      try {
        DLock lock = DLock.create(lockKey);
        if (lock.tryLock()) {
          ret.set(true);
          synchronized (syncObject) {
            // Signal only after ret is set, so the caller reads the final result once await returns;
            // inside the monitor, so that a release cannot come before the wait and be missed.
            cd.countDown();
            try {
              syncObject.wait(10000);
            } catch (InterruptedException e1) {
              throw ExceptionUtil.wrap(e1);
            }
          }
          lock.unlock();
        } else {
          cd.countDown();
        }
      } catch (Exception e1) {
        zkRunning.set(false);
        cd.countDown();
      }
    });
    try {
      cd.await();
    } catch (InterruptedException e) {
      throw ExceptionUtil.asRuntimeException(e);
    }
    if (zkRunning.get()) {
      boolean acquired = ret.get();
      if (acquired) {
        thSyncObject.set(syncObject);
      }
      return acquired;
    } else {
      return null;
    }
  }

  /**
   * Acts only on the thread that called shardingLock; elsewhere, or after a failed attempt, the
   * thread-local is empty and nothing happens. Removing it makes a repeated call a no-op.
   */
  public static void releaseShardingConfigLock() {
    Object syncObject = thSyncObject.get();
    if (syncObject != null) {
      synchronized (syncObject) {
        syncObject.notifyAll();
      }
      thSyncObject.remove();
    }
  }

  /**
   * Keeps properties that are not ignored reference base data, whose names do not end in "_id",
   * and whose type is primary key, date-time, combo, base data, decimal or exactly TextProp, so
   * TextProp subclasses are skipped. Properties with a table group pass only when forIndices is
   * true, system text fields are dropped, and the list is sorted by name.
   */
  public static List<IDataEntityProperty> getEntityPropertiesForSharding(String formId,
                                                                         boolean forIndices) {
    List<IDataEntityProperty> dps = new ArrayList<>();
    MainEntityType dt = EntityMetadataCache.getDataEntityType(formId);
    DataEntityPropertyCollection ps = dt.getProperties();
    int n = ps.size();
    for (int i = 0; i < n; i++) {
      IDataEntityProperty dp = ps.get(i);
      if (!ORMUtil.isDbIgnoreRefBaseData(dp) && !dp.getName().endsWith("_id")) {
        if (!(dp instanceof PKFieldProp) && !(dp instanceof DateTimeProp)
            && !(dp instanceof ComboProp) && !(dp instanceof BasedataProp)
            && dp.getClass() != TextProp.class && !(dp instanceof DecimalProp))
          continue;
        if (dp.getTableGroup() == null || forIndices) {
          if (dp instanceof TextProp && (dp instanceof FieldProp)) {
            FieldProp fp = (FieldProp) dp;
            if (fp.isSysField())
              continue;
          }
          dps.add(dp);
        }
      }
    }
    dps.sort(new Comparator<IDataEntityProperty>() {
      public int compare(IDataEntityProperty o1, IDataEntityProperty o2) {
        return o1.getName().compareTo(o2.getName());
      }

    });
    return dps;
  }

  /**
   * Parses key=value lines with Properties.load; an IOException is rethrown wrapped.
   */
  public static Properties convertString2Properties(String shardingParams) {
    Properties ps = new Properties();
    try {
      ps.load(new StringReader(shardingParams));
    } catch (IOException e) {
      throw ExceptionUtil.wrap(e);
    }
    return ps;
  }

  /**
   * Puts the second argument first and the first argument after a CRLF, capped at 1333 characters
   * by cutting back to the last CRLF. Example: a 1300-character second argument plus 100
   * characters gives 1402, cut to 1333 and then to 1300, keeping only the second argument. An
   * empty first argument returns the second unchanged.
   */
  public static String getSpliceOperationLog(String operationLoad, String operationLog) {
    if (StringUtils.isEmpty(operationLoad)) {
      return operationLog;
    }
    operationLoad = operationLog + "\r\n" + operationLoad;
    final int N = 1333;
    if (operationLoad.length() > N) {
      operationLoad = operationLoad.substring(0, N);
      int rn = operationLoad.lastIndexOf("\r\n");
      // If the first 1333 characters hold no CRLF, the text stays cut at 1333 characters.
      if (rn >= 0) {
        operationLoad = operationLoad.substring(0, rn);
      }
    }
    return operationLoad;
  }

}
