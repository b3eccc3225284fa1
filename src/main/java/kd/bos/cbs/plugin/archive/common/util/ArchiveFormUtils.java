/*
 * Holds a distributed, per-entity archive-task lock on a pool thread until the caller releases it,
 * and also parses JSON conditions and lists the entity properties that can be chosen. taskLock
 * starts a one-off task that tries the lock. On success that task parks in wait on a fresh monitor
 * so the lock stays held, while the caller blocks on a latch until the attempt settles. The
 * monitor is kept in a thread-local, so releaseTaskLock must run on the same thread that got true.
 * Its notifyAll wakes the holder, which then unlocks; without a release, the holder unlocks by
 * itself after 10 seconds.
 */
package kd.bos.cbs.plugin.archive.common.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.archive.service.ArchiveService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.exception.ExceptionUtil;

public class ArchiveFormUtils {
    private static ThreadLocal<Object> thSyncObject = ThreadLocals.create();

    /**
     * Returns true when the lock was taken, false when tryLock failed, and null when building or
     * trying the lock threw, which is signalled by zkRunning being false.
     */
    public static Boolean taskLock(final String entityName) {
        // The latch starts at 1 and may be counted down twice, inside the monitor and in finally;
        // the second count is harmless.
        CountDownLatch cd = new CountDownLatch(1);
        AtomicBoolean ret = new AtomicBoolean(false);
        AtomicBoolean zkRunning = new AtomicBoolean(true);
        Object syncObject = new Object();
        ThreadPools.executeOnce("taskLock", () -> {
            String lockKey = ArchiveService.getArchiveTaskLockKey(RequestContext.get().getAccountId(), entityName);
            try {
                DLock lock = DLock.create(lockKey);
                if (lock.tryLock()) {
                    ret.set(true);
                    //Avoid auto-release so use wait to hold the lock.
                    synchronized (syncObject) {
                        // Released inside the monitor so a release cannot notify before the wait starts.
                        cd.countDown();
                        try {
                            syncObject.wait(10000L);
                        } catch (InterruptedException e1) {
                            throw ExceptionUtil.wrap(e1);
                        }
                    }
                    // Reached after notifyAll or after the 10000 ms timeout, so unlock always
                    // happens on the pool thread that took the lock.
                    lock.unlock();
                }
            } catch (Exception e1) {
                zkRunning.set(false);
                return;
            } finally {
                cd.countDown();
            }
        });
        try {
            // Returns once the holder is parked in wait or once the attempt has ended without the
            // lock.
            cd.await();
        } catch (InterruptedException e) {
            throw ExceptionUtil.asRuntimeException(e);
        }
        if (zkRunning.get()) {
            boolean acquired = ret.get();
            if (acquired) {
                // The monitor is stored only on success, so a releaseTaskLock after false or null
                // does nothing.
                thSyncObject.set(syncObject);
            }
            return acquired;
        } else {
            return null;
        }
    }

    public static void releaseTaskLock() {
        // With no stored monitor this is a no-op. remove clears the entry, so a second call also
        // does nothing.
        Object syncObject = thSyncObject.get();
        if (syncObject != null) {
            //noinspection SynchronizationOnLocalVariableOrMethodParameter
            synchronized (syncObject) {
                syncObject.notifyAll();
            }
            thSyncObject.remove();
        }
    }

    public static HashMap<String, String> parseCondition(String condition) {
        // Parses a JSON object into a raw HashMap; the value types follow the JSON, so they are
        // not necessarily strings.
        return JSON.parseObject(condition, HashMap.class);
    }

    /**
     * Because && binds tighter than ||, any BooleanProp passes the first test even when it is a
     * db-ignored reference or its name ends in "_id". Properties with a non-null table group are
     * kept only for indices, and system text fields are dropped.
     */
    public static List<IDataEntityProperty> getEntityPropertiesForChoose(String formId, boolean forIndices) {
        List<IDataEntityProperty> dps = new ArrayList<>();
        MainEntityType dt = EntityMetadataCache.getDataEntityType(formId);
        DataEntityPropertyCollection ps = dt.getProperties();
        int n = ps.size();
        for (int i = 0; i < n; i++) {
            IDataEntityProperty dp = ps.get(i);
            //Process some special properties that need to be ignored.
            if (!ORMUtil.isDbIgnoreRefBaseData(dp)
                    && !dp.getName().endsWith("_id")
                    && (dp instanceof PKFieldProp
                    || dp instanceof DateTimeProp
                    || dp instanceof ComboProp
                    || dp instanceof BasedataProp
                    || dp.getClass() == TextProp.class
                    || dp instanceof DecimalProp)
                    || dp instanceof BooleanProp) {

                //Substable does not support archiving operations.
                if (dp.getTableGroup() != null && !forIndices) continue;

                //Some built-in fields, param conditions are not supported
                if (dp instanceof TextProp && dp instanceof FieldProp) {
                    FieldProp fp = (FieldProp) dp;
                    if (fp.isSysField()) continue;
                }
                dps.add(dp);
            }
        }
        // Sorts by name with String.compareTo, so the order is case-sensitive; for example, "Zeta"
        // sorts before "alpha".
        dps.sort(new Comparator<IDataEntityProperty>() {
            public int compare(IDataEntityProperty o1, IDataEntityProperty o2) {
                return (o1.getName()).compareTo(o2.getName());
            }
        });
        return dps;
    }
}
