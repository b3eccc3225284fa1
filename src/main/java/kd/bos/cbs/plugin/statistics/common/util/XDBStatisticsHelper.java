/*
 * Counts the rows of every table behind a business entity and saves one detail record with an
 * entry per table plus totals. statisticsEntityNumber loads the entity's shard config, or uses a
 * mock when none exists or sharding is off, and expands it into ShardingConfig objects. Each
 * config is typed by getTypeFromConfig, then counted through createStatisticsEntry, either per
 * physical shard table or once under its logical name. createStatisticsEntry adds to the shared
 * entry collection and a running total. The statistics service's route must be set before any
 * count.
 */
package kd.bos.cbs.plugin.statistics.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.cbs.plugin.statistics.common.Constant.StatisticConst;
import kd.bos.cbs.plugin.statistics.common.StatisticEnum;
import kd.bos.cbs.plugin.statistics.service.XDBStatisticsService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;

public class XDBStatisticsHelper {

    private static final Log log = LogFactory.getLog(XDBStatisticsHelper.class);

    /**
     * 统计不同类型数据实体的数量，并将详细数据存入指定的详情表
     *
     * @param number       数据实体编号，用于获取对应数据实体的元数据信息
     * @param statisticsId 统计ID，用于在保存详情数据时关联到统计汇总表
     */
    public static void statisticsEntityNumber(String number, Object statisticsId) {
        // Counting runs through this one service instance. Its route key is set before the loop,
        // so every countTable call reads through the entity's database route.
        final XDBStatisticsService xdbStatisticsService = XDBStatisticsService.get();

        IDataEntityType dt = ORM.create().getDataEntityType(number);
        // 获取数据路由key，决定应用的数据库路由
        String dbRouteKey = dt.getDBRouteKey();
        // 使用分片配置仓库加载对应数据实体的分片配置信息
        ShardConfigEntity configEntity = ShardConfigRepository.get().loadConfig(number);

        // 标记当前配置是否为mock数据
        boolean isMock = false;
        // An entity with no stored shard config is treated as unsharded through a mock config, and
        // isMock tells toShardingConfigs which kind it is converting.
        if (null == configEntity) {
            configEntity = ShardConfigEntity.mockShardConfigEntity(number);
            isMock = true;
        }

        String configStatus = configEntity.getConfigstatus().getKey();
        // 如果当前runcase分库开关未开启或者当前配置已被关闭，mock一份数据进行统计
        boolean isShardingEnable = DB.isXDBEnable() && configStatus != null && ShardConfigStatusEnum.ENABLE.getKey().equals(configStatus);
        // Sharding counts only when XDB is on and the stored status equals ENABLE. Otherwise a
        // real config is also swapped for a mock, so each table is counted by its logical name; an
        // existing mock is not rebuilt.
        if (!isShardingEnable) {
            // 强制mock，重新进行初始化
            if (!isMock) {
                configEntity = ShardConfigEntity.mockShardConfigEntity(number);
                isMock = true;
            }
        }
        // 将ShardConfigEntity转换为ShardingConfig列表
        List<ShardingConfig> shardingConfigs = configEntity.toShardingConfigs(isMock);
        // 设置数据服务的数据库路由
        xdbStatisticsService.setRouteKey(dbRouteKey);
        // Timing starts after config loading, so cost covers only the counting and excludes the
        // final save.
        long startTime = System.currentTimeMillis();
        // 初始化原子长整型变量用于记录总数据量/分库表数量/分库数量
        AtomicLong totalCount = new AtomicLong(0);
        // The counters are AtomicLong because the lambda below can only capture effectively final
        // variables, yet it must update them.
        AtomicLong tableCount = new AtomicLong(0);
        // Set only in the sharded branch, so it stays 0 when sharding is off.
        AtomicLong shardingCount = new AtomicLong(0);

        // 创建一个新的动态对象，用于保存统计详情
        DynamicObject detailObject = BusinessDataServiceHelper.newDynamicObject(StatisticConst.STATISTIC_DETAIL_FORM);
        detailObject.set("entitynumber", number);
        detailObject.set("statistic", statisticsId);
        detailObject.set("createtime", new Date());
        // Stored as the string 1 or 0, matching isShardingEnable.
        detailObject.set("sharding", isShardingEnable ? "1" : "0");
        // 获取详情动态对象中的分录实体集合
        DynamicObjectCollection entryEntitys = detailObject.getDynamicObjectCollection("entryentity");

        for (ShardingConfig config : shardingConfigs) {
            // Each config is classified once, and every entry it yields carries that same type.
            String type = getTypeFromConfig(config);

            String tableName = config.getTable();
            // 支持分库
            if (isShardingEnable) {
                try {
                    // 使用分库的表管理器获取所有分库表信息
                    DB.__setupExtContextForUsingXdbTableManager(DBRoute.of(dbRouteKey), false, () -> {
                        // 获取当前表配置对应的所有分库表名
                        String[] shardingTable = XDBConfig.getTableManager().getShardingTable(tableName);
                        tableCount.addAndGet(shardingTable.length);
                        // 记录分库总数，在第一次循环赋值之后就相等了
                        shardingCount.compareAndSet(0, shardingTable.length);
                        for (String s : shardingTable) {
                            createStatisticsEntry(xdbStatisticsService, totalCount, entryEntitys, type, tableName, s);
                        }
                        return null;
                    });
                } catch (Exception exception) {
                    log.error(exception.getMessage(), exception);
                }
                // 不支持分库
            } else {
                // When unsharded, tablecount is just the number of configs, set once; 3 configs
                // give 3. Each table is counted under its logical name, used for both table and
                // originaltable.
                tableCount.compareAndSet(0, shardingConfigs.size());
                createStatisticsEntry(xdbStatisticsService, totalCount, entryEntitys, type, tableName, tableName);
            }
        }
        detailObject.set("totalcount", totalCount.get());
        // originaltablecount is the number of logical tables, while tablecount is the number of
        // physical tables counted.
        detailObject.set("originaltablecount", shardingConfigs.size());
        detailObject.set("tablecount", tableCount.get());
        detailObject.set("shardingcount", shardingCount.get());
        // Elapsed milliseconds become seconds to three decimal places, rounded half up; for
        // example, 1234 ms gives 1.234.
        detailObject.set("cost", BigDecimal.valueOf(System.currentTimeMillis() - startTime).divide(BigDecimal.valueOf(1000), 3, RoundingMode.HALF_UP));

        // The entries are saved together with the detail record in a single call.
        SaveServiceHelper.save(new DynamicObject[]{detailObject});
    }

    /**
     * 创建统计条目并添加到条目实体集合中
     *
     * @param xdbStatisticsService XDB统计服务，用于获取表的统计信息
     * @param totalCount           总计数器，用于累加所有表的数量
     * @param entryEntitys         条目实体集合，用于存储每个表的统计信息
     * @param type                 表类型，表示表的用途或类别
     * @param tableName            原始表名，用于记录条目中的表名
     * @param alias                表的别名，用于统计服务中查询表的数量
     */
    private static void createStatisticsEntry(XDBStatisticsService xdbStatisticsService, AtomicLong totalCount, DynamicObjectCollection entryEntitys, String type, String tableName, String alias) {
        // Counts the rows of the physical table alias and stores the count with the logical name
        // and type, then adds it to the shared total. The entry is created from a hard-coded path,
        // which must match the detail form constant and its entryentity field.
        long count = xdbStatisticsService.countTable(alias);
        DynamicObject entryEntity = ORM.create().newDynamicObject("bos_cbs_shard_stat_detail.entryentity");
        entryEntity.set("type", type);
        entryEntity.set("table", alias);
        entryEntity.set("originaltable", tableName);
        entryEntity.set("count", count);
        totalCount.addAndGet(count);
        entryEntitys.add(entryEntity);
    }

    /**
     * 根据分片配置获取类型
     *
     * @param config 分片配置，包含分片的相关信息
     * @return 返回分片的类型，具体类型根据配置的不同，返回不同的类型描述
     */
    public static String getTypeFromConfig(ShardingConfig config) {
        // The type depends on depth: the main config itself, its direct children, its
        // grandchildren, then anything deeper. Non-main configs and their parents are cast to
        // ChildrenTableConfig, so any other ShardingConfig kind throws ClassCastException.
        String type = "";
        // 判断当前配置是否为主表配置
        if (config instanceof MainTableConfig) {
            type = StatisticEnum.Head.getType();
        } else {
            // 尝试获取当前配置的父配置
            ShardingConfig parent = ((ChildrenTableConfig) config).getParent();
            // 判断父配置是否为主表配置
            if (parent instanceof MainTableConfig) {
                // 根据不同的关联配置，确定并设置类型

                if (ShardConfigEntity.isLangTableShardingDBConfig(config)) {
                    // The tests run in order and the first match wins. A head-level child that
                    // matches none of them is a plain Entry.
                    type = StatisticEnum.HeadLang.getType();
                } else if (ShardConfigEntity.isGroupTableShardingDBConfig(config)) {
                    type = StatisticEnum.HeadGroup.getType();
                } else if (ShardConfigEntity.isTcTableShardingDBConfig(config)) {
                    type = StatisticEnum.EntryTc.getType();
                } else if (ShardConfigEntity.isLkTableShardingDBConfig(config)) {
                    type = StatisticEnum.HeadLk.getType();
                } else if (ShardConfigEntity.isPrivacyTableShardingDBConfig(config)) {
                    type = StatisticEnum.HeadPrivacy.getType();
                } else {
                    type = StatisticEnum.Entry.getType();
                }
            } else {
                // 处理更复杂的配置关联情况
                // 尝试获取父配置的父配置
                ShardingConfig grandParent = ((ChildrenTableConfig) parent).getParent();
                // 判断祖父配置是否为主表配置
                if (grandParent instanceof MainTableConfig) {
                    // 根据不同的关联配置，确定并设置类型

                    if (ShardConfigEntity.isLangTableShardingDBConfig(config)) {
                        // The grandchild level tests for wb where the level above tests for tc,
                        // and it falls back to SubEntry.
                        type = StatisticEnum.EntryLang.getType();
                    } else if (ShardConfigEntity.isGroupTableShardingDBConfig(config)) {
                        type = StatisticEnum.EntryGroup.getType();
                    } else if (ShardConfigEntity.isWbTableShardingDBConfig(config)) {
                        type = StatisticEnum.SubEntryWb.getType();
                    } else if (ShardConfigEntity.isLkTableShardingDBConfig(config)) {
                        type = StatisticEnum.EntryLk.getType();
                    } else if (ShardConfigEntity.isPrivacyTableShardingDBConfig(config)) {
                        type = StatisticEnum.EntryPrivacy.getType();
                    } else {
                        type = StatisticEnum.SubEntry.getType();
                    }
                } else {
                    // 根据更复杂的配置关联情况，确定并设置类型
                    if (ShardConfigEntity.isLangTableShardingDBConfig(config)) {
                        // Deeper levels have no fallback, so a config matching none of these tests
                        // is returned with the initial empty string.
                        type = StatisticEnum.SubEntryLang.getType();
                    } else if (ShardConfigEntity.isGroupTableShardingDBConfig(config)) {
                        type = StatisticEnum.SubEntryGroup.getType();
                    } else if (ShardConfigEntity.isLkTableShardingDBConfig(config)) {
                        type = StatisticEnum.SubEntryLk.getType();
                    } else if (ShardConfigEntity.isPrivacyTableShardingDBConfig(config)) {
                        type = StatisticEnum.SubEntryPrivacy.getType();
                    }
                }
            }
        }
        return type;
    }
}
