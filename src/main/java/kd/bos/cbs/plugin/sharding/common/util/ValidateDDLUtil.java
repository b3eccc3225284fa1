/*
 * Compares shard tables with a reference table and repairs them through a validator chosen by
 * database type. validate records each table that isDifferent flags under the reference table's
 * key in the caller's map, and fixDDL runs the matching validator's fix. Both read the compared
 * table on the route from getRouteOfTable and the reference table on the caller's route.
 */
package kd.bos.cbs.plugin.sharding.common.util;

import com.alibaba.druid.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.cbs.plugin.sharding.common.validate.GuassDDLValidate;
import kd.bos.cbs.plugin.sharding.common.validate.MysqlDDLValidate;
import kd.bos.cbs.plugin.sharding.common.validate.OracleDDLValidate;
import kd.bos.cbs.plugin.sharding.common.validate.PostGreDDLValidate;
import kd.bos.db.DBRoute;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.tablemanager.TableName;

public class ValidateDDLUtil {

	public static void validate(DBRoute dbRoute, String currentTable,
			ArrayList<String> compareTables, Map<String, Set<String>> inconsistentTables) {
		for (String compareTable : compareTables) {
			boolean isdifferent = isDifferent(dbRoute, currentTable, compareTable );
			if (isdifferent) {
				// The set for currentTable is created on its first mismatch, so the map gains a
				// key only when some table differs, and a table listed twice is stored once.
				inconsistentTables.computeIfAbsent(currentTable, key -> new HashSet<>()).add(compareTable);
			}
		}
	}

	// 比较结构是否一致
	private static boolean isDifferent(DBRoute dbRoute, String currentTable, String compareTable) {
		String route = getRouteOfTable(compareTable);
		DBRoute shardTableRoute = DBRoute.of(route);
		// The type comes from the current connection rather than from either route, so one type
		// decides the validator for both tables.
		DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
		switch (dbType){
			case oracle:
			case dm:
				return new OracleDDLValidate(dbRoute, shardTableRoute, currentTable, compareTable).validate();
			case mysql:
				return new MysqlDDLValidate(dbRoute, shardTableRoute, currentTable, compareTable).validate();
			case postgresql:
				return new PostGreDDLValidate(dbRoute, shardTableRoute, currentTable, compareTable).validate();
			case gs100:
			case gs:
				return new GuassDDLValidate(dbRoute, shardTableRoute, currentTable, compareTable).validate();
		}
		// A type without a case above counts as consistent, so validate never records it.
		return false;
	}

	public static void fixDDL(DBRoute dbRoute, String currentTable, String toUpdateTable) {
		String route = getRouteOfTable(toUpdateTable);
		DBRoute shardTableRoute = DBRoute.of(route);
		DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
		switch (dbType){
			case oracle:
			case dm:
				 new OracleDDLValidate(dbRoute, shardTableRoute, currentTable, toUpdateTable).fix();
				 break;
			case mysql:
				new MysqlDDLValidate(dbRoute, shardTableRoute, currentTable, toUpdateTable).fix();
				break;
			case postgresql:
				new PostGreDDLValidate(dbRoute,shardTableRoute,currentTable,toUpdateTable).fix();
				break;
			default:
				// Unlike isDifferent, gs and gs100 have no case here and end up in this branch
				// along with every other unlisted type.
				throw new UnsupportedOperationException("Unsupported DBType:" + dbType, new Exception().getCause());
		}
	}

	private static String getRouteOfTable(String tableName) {
		String originalName = TableName.of(tableName).getOriginalName();
		MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider().getMainConfig(originalName);
		String curRoute = mainConfig.getOptions().getIndexRoute().getRoute(tableName);
		// An empty or null index route for this exact table name falls back to the main table's
		// dbRouteKey. The config is looked up by the original name that TableName derives.
		return StringUtils.isEmpty(curRoute) ? mainConfig.getOptions().getDbRouteKey() : curRoute;
	}
}
