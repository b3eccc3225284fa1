/*
 * Collects the physical tables behind an entity and counts rows per table. statisticTableInfo
 * first lists the tables from the sharding config, then the main table. It then walks the metadata
 * recursively, adding entry and sub-entry tables as children and one extension table per table
 * group, with "L" for localized data. countTable picks its database route from the table's
 * sharding main config, then falls back to that config's default route, and finally to the key
 * given to setRouteKey. Because the singleton holds that key, every caller shares it.
 */
package kd.bos.cbs.plugin.statistics.service.impl;

import com.alibaba.druid.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.cbs.plugin.statistics.common.table.Table;
import kd.bos.cbs.plugin.statistics.service.XDBStatisticsService;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableName;

public class XDBStatisticsServiceImpl implements XDBStatisticsService {

    private static final Log log = LogFactory.getLog(XDBStatisticsServiceImpl.class);

    public static final XDBStatisticsServiceImpl instance = new XDBStatisticsServiceImpl();

    /**
     * Both classes are loaded by name in the static block. If either is absent, class
     * initialization fails with the wrapped exception.
     */
    static Class<?> entryType;
    static Class<?> subEntryType;

    static {
        try {
            entryType = Class.forName("kd.bos.entity.EntryType");
            subEntryType = Class.forName("kd.bos.entity.SubEntryType");
        } catch (ClassNotFoundException e) {
            log.error(e.getMessage(), e);
            throw ExceptionUtil.wrap(e);
        }
    }
    /**
     * Mutable state on the shared singleton. The last value set applies to all callers.
     */
    private String dbRouteKey;

    @Override
    public void setRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }
    
	@Override
	public List<Table> statisticTableInfo(String entityNumber) {
		List<Table> tables = new ArrayList<>(8);

		IDataEntityType dt = ORM.create().getDataEntityType(entityNumber);
		String dbRouteKey = dt.getDBRouteKey();
		String tableName = dt.getAlias();

		ShardConfigEntity configEntity = ShardConfigRepository.get().loadConfig(entityNumber);

		boolean isMock = false;
		// With no stored sharding config, a mock config is built for the entity, and isMock tells
		// toShardingConfigs that it came from this fallback.
		if (null == configEntity) {
			configEntity = ShardConfigEntity.mockShardConfigEntity(entityNumber);
			isMock = true;
		}

		List<ShardingConfig> shardingConfigs = configEntity.toShardingConfigs(isMock);
		for (ShardingConfig config : shardingConfigs) {
			// Tables from the sharding config are placed ahead of the main table in the result.
			tables.add(Table.table(dbRouteKey, config.getTable()));
		}

		Table mainTable = Table.table(dbRouteKey, tableName);

		tables.add(mainTable);
		// Passing true makes the walk attach children to mainTable without adding it a second
		// time.
		collectTable(dt, true, mainTable, tables);

		return tables;
	}

	@Override
	public long countTable(final String tableName) {
		// The table name is concatenated directly into the SQL text.
		String sql = "select count(1) from " + tableName;
		String dbRoute = getRouteOfTable(tableName);
		long count = DB.query(DBRoute.of(dbRoute), sql, rs -> {
			// COUNT always returns exactly one row, so the result of next() is not checked.
			rs.next();
			return rs.getLong(1);
		});
		return count;
	}

	/**
	 * 递归遍历 实体下所有表
	 */
	private void collectTable(IDataEntityType dt, boolean isMain, Table parent, List<Table> tables) {

		Table currentTable = parent;

		// For an entry level, the table is built from the entry's alias as a child of the parent,
		// and it becomes the parent for anything nested below.
		if (!isMain) {
			// 根据dt 构建 table
			Table children = Table.childrenTable(dt.getAlias(), parent);
			tables.add(children);
			currentTable = children;
		}

		// Nested entry tables are gathered separately and appended last. Each level therefore adds
		// its own table, then its extension tables, then its descendants.
		List<Table> childList = new ArrayList<>();

		// The set merges table groups, so several properties in one group produce a single
		// extension table. HashSet iteration gives no fixed order among the extension tables.
		Set<String> tableGroupSet = new HashSet<>();

		DataEntityPropertyCollection dps = dt.getProperties();
		for (int i = 0, n = dps.size(); i < n; i++) {
			IDataEntityProperty dp = dps.get(i);
			collectTable(dp, tableGroupSet, currentTable, childList);
		}

		for (String ext : tableGroupSet) {
			// The extension name is the alias plus "_" plus the group. For example, alias "t_a"
			// with group "x" gives "t_a_X".
			Table extTable = Table.childrenTable(dt.getAlias() + "_" + ext, currentTable);
			setAttr(extTable);
			tables.add(extTable);
		}

		if (!childList.isEmpty()) {
			tables.addAll(childList);
		}
	}

	private void collectTable(IDataEntityProperty dp, Set<String> tableGroupSet, Table currentTable, List<Table> childList){
		// A localized collection adds the "L" group to this level instead of being walked as an
		// entry.
		if (dp instanceof ICollectionProperty) {
			if (dp instanceof DynamicLocaleProperty) {
				tableGroupSet.add("L");
			} else {
				IDataEntityType itemDT = ((ICollectionProperty) dp).getItemType();
				Class<?> cls = itemDT.getClass();
				// Only entry or sub-entry item types with a non-blank alias are walked, and each
				// one adds a child table.
				if ((entryType.isAssignableFrom(cls) || subEntryType.isAssignableFrom(cls))
						&& itemDT.getAlias() != null && itemDT.getAlias().trim().length() > 0) {
					collectTable(itemDT, false, currentTable, childList);
				}
			}
		} else if (!(dp instanceof IComplexProperty) && !ORMUtil.isDbIgnoreRefBaseData(dp)) {
			if (ORMUtil.isDbIgnore(dp)) {
			}
			// Simple, non-complex properties contribute their table group. Upper-casing merges "x"
			// with "X", and a group "l" lands on the same "L" table as localized data.
			String tableGroup = dp.getTableGroup();
			if (tableGroup != null && tableGroup.length() > 0) {
				tableGroupSet.add(tableGroup.toUpperCase());
			}
		}
	}

	/**
	 * Flags an extension table with exactly one of the two attributes that the
	 * XDBStatisticsService helpers read.
	 */
	private static void setAttr(Table table) {
		// The check is case-sensitive and matches the upper-case "_L" suffix built above.
		String attr = table.getTable().endsWith("_L")? "is_lang_table": "is_group_table";
		table.setAttribute(attr, true);
	}
	
	private String getRouteOfTable(String tableName) {
		// The main config is looked up by the original name from TableName, while the index route
		// is asked with the name exactly as passed.
		String originalName = TableName.of(tableName).getOriginalName();
		MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider().getMainConfig(originalName);
		if (mainConfig == null) {
			// With no sharding config, the key from setRouteKey is used, and it stays null if that
			// was never called.
			return this.dbRouteKey;
		}
		String curRoute = mainConfig.getOptions().getIndexRoute().getRoute(tableName);
		// An empty index route falls back to the config's default route key.
		return StringUtils.isEmpty(curRoute) ? mainConfig.getOptions().getDbRouteKey() : curRoute;
	}	
}
