/*
 * Reports middleware facts for the current account as CollectInfo items. It adds one DB item per
 * database type, two Redis items for the sessionless and sessionable cache configurations, and one
 * MQ item, built in that order. Each part catches its own exceptions and contributes an empty list
 * or nothing, so one failing part does not suppress the others. Versions that cannot be read fall
 * back to Unknown.
 */
package kd.bos.cbs.plugin.operationcollect;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.context.RequestContext;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.tx.TX;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.QueueManager;
import kd.bos.operationcollect.CbsOperationCollectService;
import kd.bos.operationcollect.CollectInfo;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.redis.pool.Pool0;
import kd.bos.redis.pool.Pool0BuilderImpl;
import kd.bos.redis.pool.builder.ClusterBuilder;
import kd.bos.redis.pool.builder.SentinelBuilder;
import kd.bos.redis.pool.builder.ShardBuilder;

public class CommonOperationCollect implements CbsOperationCollectService {

    private static final String TYPE_KEY = "type";
    private static final String VERSION_KEY = "version";
    public static final String UNKNOWN = "Unknown";
    public static final String REDIS_VERSION = "redis_version";

    private static Log log = LogFactory.getLog(CommonOperationCollect.class);

    @Override
    public List<CollectInfo> collect() {

        List<CollectInfo> collectInfoList = new ArrayList<>(3);

        collectInfoList.addAll(getDBCollectInfoList());
        collectInfoList.addAll(getRedisCollectInfoList());
        CollectInfo mqCollectInfo = getMQCollectInfo();
        if (mqCollectInfo != null) {
            collectInfoList.add(mqCollectInfo);
        }

        return collectInfoList;
    }

    private List<CollectInfo> getRedisCollectInfoList() {
        try {
            List<CollectInfo> collectInfoList = new ArrayList<>(2);
            // If either Redis lookup throws, the whole Redis result becomes empty, including a
            // sessionless item already built.
            collectInfoList.add(buildRedisCollectInfo(CacheConfigKeys.getSessionlessConfigKey(null)));
            collectInfoList.add(buildRedisCollectInfo(CacheConfigKeys.getSessionableConfigKey()));
            return collectInfoList;
        } catch (Exception e) {
            log.error("cbs collect error, Redis collect error!", e);
            return Collections.emptyList();
        }
    }

    private CollectInfo buildRedisCollectInfo(String redisKey) {
        // The key names a system property whose value is the Redis URL for that configuration.
        String redisUrl = System.getProperty(redisKey);
        String type = "Standalone";
        String version = UNKNOWN;
        // In lightweight deployments Redis is not contacted: the type is reported as Fake and the
        // version stays Unknown.
        if (!Instance.isLightWeightDeploy()) {
            // The pool lookup receives the decoded URL, while getJedisClient below receives the
            // raw property value.
            Pool0 pool0 = Pool0BuilderImpl.getPool(Encrypters.decode(redisUrl));
            // The type is chosen by the pool's class, and Standalone is kept when the pool matches
            // none of the three builders.
            if ((Object) pool0 instanceof ShardBuilder) {
                type = "Shard";
            } else if ((Object) pool0 instanceof ClusterBuilder) {
                type = "Cluster";
            } else if ((Object) pool0 instanceof SentinelBuilder) {
                type = "Sentinel";
            }
            JedisClient jedisClient = RedisFactory.getJedisClient(redisUrl);
            List<Map> mapList = jedisClient.getRedisInfo();
            // The first info map that contains redis_version supplies the version. If none does,
            // Unknown remains.
            for (Map map : mapList) {
                if (map.containsKey(REDIS_VERSION)) {
                    version = String.valueOf(map.get(REDIS_VERSION));
                    break;
                }
            }
        } else {
            type = "Fake";
        }
        CollectInfo collectInfo = new CollectInfo();
        collectInfo.setBusinessScene("Redis");
        Map<String, String> data = new HashMap<>(2);
        data.put(TYPE_KEY, type);
        data.put(VERSION_KEY, version);
        // Including the key tells the two Redis items apart, since both share the Redis scene.
        data.put("redisKey", redisKey);
        collectInfo.setData(data);
        return collectInfo;
    }

    private CollectInfo getMQCollectInfo() {
        // message queue
        try {
            // Only the type of the base queue is looked up. The version is never queried, so it is
            // always reported as Unknown.
            String type = QueueManager.getMQType("base");
            String version = UNKNOWN;

            CollectInfo collectInfo = new CollectInfo();
            collectInfo.setBusinessScene("MQ");
            Map<String, String> data = new HashMap<>(2);
            data.put(TYPE_KEY, type);
            data.put(VERSION_KEY, version);
            collectInfo.setData(data);

            return collectInfo;
        } catch (Exception e) {
            log.error("cbs collect error, MQ collect error!", e);
        }
        return null;
    }

    private List<CollectInfo> getDBCollectInfoList() {
        try {
            RequestContext rc = RequestContext.getOrCreate();
            Account account = AccountUtils.getAccountById(rc.getAccountId());
            // Route keys are grouped by database type. For example, instances r1 and r2 of one
            // type and r3 of another give two DB items, with routeKeys "[r1, r2]" and "[r3]".
            Map<String, List<String>> dbTypeRoteKeysMap = new HashMap<>(1);
            List<DBInstance> dbInstanceList = account.getDBInstanceList();
            for (DBInstance dbInstance : dbInstanceList) {
                String routeKey = dbInstance.getRouteKey();
                DBConfig dbConfig;
                try {
                    // An instance whose config cannot be read is logged as a warning and left out,
                    // and the loop goes on with the others.
                    dbConfig = DataSourceFactory.getDBConfig(rc.getTenantId(), routeKey, rc.getAccountId());
                } catch (Throwable t) {
                    log.warn("cbs collect error, exception while getting db config, error is: " + t.getMessage(), t);
                    continue;
                }
                String dbType = dbConfig.getDBType().toString();
                List<String> routeKeys =
                    dbTypeRoteKeysMap.computeIfAbsent(dbType, ty -> new ArrayList<>(dbInstanceList.size()));
                routeKeys.add(routeKey);
            }
            List<CollectInfo> collectInfoList = new ArrayList<>(1);
            for (Map.Entry<String, List<String>> entry : dbTypeRoteKeysMap.entrySet()) {
                CollectInfo collectInfo = new CollectInfo();
                collectInfo.setBusinessScene("DB");
                Map<String, String> data = new HashMap<>(2);
                data.put(TYPE_KEY, entry.getKey());
                // The version comes only from the first route key in each group, not from every
                // instance of that type.
                data.put(VERSION_KEY, getFirstRouteKeyDBVersion(entry.getValue()));
                data.put("routeKeys", entry.getValue().toString());
                collectInfo.setData(data);
                collectInfoList.add(collectInfo);
            }
            return collectInfoList;
        } catch (Exception e) {
            log.error("cbs collect error, DB collect error!", e);
        }
        // Reached only when the catch above runs, for example when the account lookup fails.
        return Collections.emptyList();
    }

    /**
     * Opens a connection for the first route key and returns the product name and version joined
     * as "name@version". A null or empty list gives Unknown without touching the database.
     */
    private String getFirstRouteKeyDBVersion(List<String> routeKeys) {
        if (routeKeys == null || routeKeys.isEmpty()) {
            return UNKNOWN;
        }
        String routeKey = routeKeys.get(0);
        // Try-with-resources closes the connection. Any failure, including failing to connect, is
        // logged and gives Unknown.
        try (Connection conn = TX.__getConnection(routeKey, false)) {
            DatabaseMetaData dbMetaData = conn.getMetaData();
            return String.format("%s@%s", dbMetaData.getDatabaseProductName(), dbMetaData.getDatabaseProductVersion());
        } catch (Throwable t) {
            log.warn("Exception while getting database version, error message is: " + t.getMessage(), t);
            return UNKNOWN;
        }
    }
}
