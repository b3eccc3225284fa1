// Stand-in of the host platform's class kd.bos.xdb.repository.ShardLogRepository: the sharding log
// (bos_cbs_shard_log rows).
package kd.bos.xdb.repository;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class ShardLogRepository {
    private static final ShardLogRepository INSTANCE = new ShardLogRepository();

    public static ShardLogRepository get() {
        return INSTANCE;
    }

    public void insertOperationLog(long taskId, String entityNumber, String message, String logType) {
        DynamicObject log = new DynamicObject(Store.type("bos_cbs_shard_log"));
        log.set("task", taskId);
        log.set("entitynumber", entityNumber);
        log.set("message", message);
        log.set("logtype", logType);
        log.set("createtime", new Date());
        Store.save(log);
    }
}
