/*
 * Checks that a sharded table's copies all have the same columns as its prototype table, and
 * repairs those that differ. validate compares the prototype's columns with the originalsnap
 * table, with the prototype table in each archive route, and with each sharding table on its
 * route, adding each mismatch to a map keyed by the prototype table; archive entries are written
 * as route#table. fixDDL takes one such entry and adds or drops columns until the names match the
 * prototype.
 */
package kd.bos.cbs.plugin.sharding.common.util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.MetaFactory;

/**
 * 新增表管理元信息校验
 */

public class TableManagerUtil {

	  /**
	   * Separates route and table in the entries that validate records and fixDDL splits.
	   */
	  public final static String delim = "#";
	  
	  /**
	   * 
	   * @param table 原始表名
	   * @param inconsistentTables 不一致结果
	   * @throws SQLException
	   */
	  public static void validate(String table, Map<String, Set<String>> inconsistentTables)
	  throws SQLException {
	    // 原型表依次与 originalsnap 表、归档库中的原型表、各分表比较列
	    
	    TableName tableName = TableName.of(table);
	    String prototypeTable = tableName.getPrototypeTable();
	    List<Column> prototypeColumnList = MetaFactory.getMeta().queryColumns(prototypeTable);

	    String originalTable = tableName.getOriginalsnapTable();
	    List<Column> originalColumnList = MetaFactory.getMeta().queryColumns(originalTable);

	    if (!isColumnMatch(prototypeColumnList, originalColumnList)) {

	    	// The map only gains entries; a table already in a set is not added twice, and
	    	// matching tables never remove anything.
	    	inconsistentTables.computeIfAbsent(prototypeTable, oriTable -> new HashSet<>())
	            .add(originalTable);
		}
		
		MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider().getMainConfig(tableName.getOriginalName());
	    Set<String> archiveRoutes= mainConfig.getOptions().getIndexRoute().getAllArchiveRoutes();
		if(archiveRoutes !=null && archiveRoutes.size() > 0)
		{
			for(String routeStr : archiveRoutes)
			{
				List<Column> routePrototypeColumnList = MetaFactory.getMeta().queryColumns(routeStr,prototypeTable);
				if(!isColumnMatch(prototypeColumnList,routePrototypeColumnList))
				{
					inconsistentTables.computeIfAbsent(prototypeTable, oriTable -> new HashSet<>()).add(routeStr + delim + prototypeTable);
				}
			}
		}	
	
	    TableManager tm = XDBConfig.getTableManager();
	    List<String> shardingTables = Arrays.asList(tm.getShardingTable(tableName.getOriginalName()));
	    // 按分表序号排序
	    shardingTables.sort((key1, key2) -> {
	      long tableName1 = TableName.of(key1).getShardingIndex();
	      long tableName2 = TableName.of(key2).getShardingIndex();
	      return (int) (tableName1 - tableName2);
	    });
	    if (shardingTables.size() > 0) {
	      for (String shardingTable : shardingTables) {
	        // A table with no index-route entry is read from the main table's route key.
	        String shardRoute = mainConfig.getOptions().getIndexRoute().getRoute(shardingTable);
	        // index_route没有命中使用主表的route
	        String curRoute = StringUtils.isEmpty(shardRoute) ?
	            mainConfig.getOptions().getDbRouteKey() :
	            shardRoute;
	        List<Column> shardingColumnList =
	            MetaFactory.getMeta().queryColumns(curRoute, shardingTable);
	        if (!isColumnMatch(prototypeColumnList, shardingColumnList)) {
	          inconsistentTables.computeIfAbsent(prototypeTable, oriTable -> new HashSet<>())
	              .add(shardingTable);
	        }
	      }
	    }
	  }

	  /**
	   * True only when both lists have the same size and each column name from the first maps to
	   * an equal Column in the second; order is ignored. With equal sizes but one renamed column,
	   * the lookup returns null and the result is false.
	   */
	  private static boolean isColumnMatch(List<Column> columnList, List<Column> toCompareColumnList) {
	    if (columnList.size() != toCompareColumnList.size()) {
	      return false;
	    }
	    Map<String, Column> oriTableColumnMap = new HashMap<>(3);
	    for (Column column : columnList) {
	      oriTableColumnMap.put(column.getColumnName(), column);
	    }
	    Map<String, Column> shardTableColumnMap = new HashMap<>(3);
	    for (Column toCompareColumn : toCompareColumnList) {
	      shardTableColumnMap.put(toCompareColumn.getColumnName(), toCompareColumn);
	    }
	    for (Map.Entry<String, Column> entry : oriTableColumnMap.entrySet()) {
	      String key = entry.getKey();
	      Column column = entry.getValue();
	      Column column2 = shardTableColumnMap.get(key);
	      if (column2 == null ||!column2.equals(column)) {
	    	  return false;
	      }
	    }
	    return true;
	  }

	  
	  //修复拆分表列不一致的DDL语句，通过add/dropcolumn命令
	  public static void fixDDL(DBRoute dbRoute, String toFixTable)
	  {
		// An entry "route#table" supplies its own route and table; without the delimiter the whole
		// string is the table and dbRoute supplies the route.
		String[] toFixTableArray = toFixTable.split(delim);  
		String targetRoute = dbRoute.getRouteKey();
		String targetTable = toFixTable;
		if(toFixTableArray.length > 1)
		{
			targetRoute = toFixTableArray[0];
			targetTable = toFixTableArray[1];
		}
		  
		TableName tableName = TableName.of(targetTable);
		MainTableConfig mainConfig =
					    XDBConfig.getShardingConfigProvider().getMainConfig(tableName.getOriginalName());
		// For data tables the route from the entry is replaced by the index route, or by the main
		// route when that is empty.
		if(tableName.isDataTable())
		{
			 String curRoute = mainConfig.getOptions().getIndexRoute().getRoute(targetTable);
		     targetRoute = StringUtils.isEmpty(curRoute) ?
			            mainConfig.getOptions().getDbRouteKey() :
			            curRoute;
		}

		String prototypeTable = tableName.getPrototypeTable();
		List<Column> prototypeColumns = MetaFactory.getMeta().queryColumns(prototypeTable);
		Map<String, Column> prototypeColumnMap = new HashMap<>(3);
		for (Column column : prototypeColumns) {
			prototypeColumnMap.put(column.getColumnName(), column);
		}
		
		// Columns are matched by name only, so a column present on both sides with a different
		// definition is left as it is.
		List<Column> targetColumns = MetaFactory.getMeta().queryColumns(targetRoute,targetTable);
		Map<String, Column> targetColumnMap = new HashMap<>(3);
		for (Column toCompareColumn : targetColumns) {
			targetColumnMap.put(toCompareColumn.getColumnName(), toCompareColumn);
		}
		List<Column> prototypeExistsTargetNotInColumns =  new ArrayList<>(3);
		List<Column> targetExistsPrototypeNotInColumns =  new ArrayList<>(3);
		for (Map.Entry<String, Column> entry : prototypeColumnMap.entrySet()) {
			String key = entry.getKey();
			if(!targetColumnMap.containsKey(key))
			{
				prototypeExistsTargetNotInColumns.add(entry.getValue());
			}
		}
		for (Map.Entry<String, Column> entry : targetColumnMap.entrySet()) {
			String key = entry.getKey();
			if(!prototypeColumnMap.containsKey(key))
			{
				targetExistsPrototypeNotInColumns.add(entry.getValue());
			}
		}
		// Missing columns are added, using the prototype's Column definitions, before extra
		// columns are dropped.
		for(Column column  : prototypeExistsTargetNotInColumns)
		{
			MetaFactory.getMeta().addColumn(targetRoute, targetTable, column);
		}
		for(Column column  : targetExistsPrototypeNotInColumns)
		{			
			MetaFactory.getMeta().dropColumn(targetRoute, targetTable, column.getColumnName());
		}	
	  }
}
