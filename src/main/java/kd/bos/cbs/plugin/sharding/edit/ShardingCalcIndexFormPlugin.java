/*
 * Runs a dialog that takes an entity and its sharding fields from the caller, lets the user build
 * a filter on those fields, and lists the physical shard tables that the filter reaches.
 * beforeBindData sets up the filter grid. afterCreateNewData caches whether the map strategy is in
 * use, and beforeItemClick cancels the calc button when a condition row has no value. itemClick
 * then does the work: with a filter, it runs the matching query inside an XDB context whose
 * sharding listener collects table names from the routed SQL; without one, it lists every sharding
 * table of the entity. Each table becomes an entry row, and in map mode the row also gets the key
 * stored in the map table for that table's index.
 */
package kd.bos.cbs.plugin.sharding.edit;

import java.lang.reflect.Method;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.context.XDBContext;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.tablemanager.TableName;

public class ShardingCalcIndexFormPlugin extends AbstractFormPlugin implements Const {

	/**
	 * Handle to FilterGrid's non-public loadPostDataCache, which beforeItemClick uses to read the
	 * condition rows the client posted; it is resolved once when the class loads and stays null if
	 * the lookup throws.
	 */
	private static Method postDataCache;

	static {
		try {
			postDataCache = Class.forName("kd.bos.form.control.FilterGrid").getDeclaredMethod("loadPostDataCache");
			postDataCache.setAccessible(true);
		} catch (Exception e) {
			// ignore
		}
	}

	@Override
	public void registerListener(EventObject e) {
		addItemClickListeners("toolbarap");
	}

	@Override
	public void beforeBindData(EventObject e) {
		IFormView view = this.getView();
		FormShowParameter formShowParameter = view.getFormShowParameter();
		// The entity number and the comma-separated sharding field list both come from the
		// caller's show parameters; without the number the dialog shows a message and closes.
		String entityNumber = (String) formShowParameter.getCustomParam("number");
		if (StringUtils.isNotEmpty(entityNumber)) {
			FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
			filterGrid.setEntityNumber(entityNumber);
			String shardFields = (String) formShowParameter.getCustomParam("shardingfields");
			String[] fields = shardFields.split(",");
			List<String> keys = new ArrayList<>();
			IDataEntityType dataEntityType = ORM.create().getDataEntityType(entityNumber);
			DataEntityPropertyCollection properties = dataEntityType.getProperties();
			List<Map<String, Object>> filterColumns = EntityTypeUtil.getInstance().getFilterColumns(dataEntityType);
			// Only sharding fields found as properties of the entity become filter keys; a base
			// data field is keyed through its number property, e.g. field customer becomes
			// customer.<number property>.
			for (String field : fields) {
				IDataEntityProperty dp = properties.get(field);
				if (dp.getName().equals(field)) {
					if (dp instanceof BasedataProp) {
						keys.add(field + "." + ((BasedataProp) dp).getNumberProp());
					} else {
						keys.add(field);
					}
				}
			}
			filterGrid.setFilterFieldKeys(keys);
			// When id is a sharding field, a text column typed BIGINT is appended so the grid can
			// offer it, with compare types 0, 4 and 9 and compare group 0,4.
			if (keys.contains("id")) {
				Map<String, Object> filterColumn = createFilterColumn("id", "ID", "text", null, null, null,
						FilterMetadata.get().getCompareTypes("0,4,9"), "0,4", Types.BIGINT);
				filterColumns.add(filterColumn);
			}
			filterGrid.setFilterColumns(filterColumns);
		} else {
			view.showMessage("Do not set the form id.");
			view.close();
		}
	}
	
    /**
     * Builds one filter column description as a key map for the grid; entryEntity, entityId and
     * comboItems are put only when non-null, the other keys always.
     */
    private Map<String, Object> createFilterColumn(String fieldName, String fieldCaption, String type, String entryEntity, String entityId, List<ValueMapItem> comboItems, List<CompareType> compareTypes, String compareGroupId, int fieldType) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("fieldName", fieldName);
        map.put("fieldCaption", fieldCaption);
        map.put("type", type);
        if (entryEntity != null) {
            map.put("entryEntity", entryEntity);
        }
        if (entityId != null) {
            map.put("entityId", entityId);
        }
        if (comboItems != null) {
            map.put("items", comboItems);
        }
        map.put("compareTypes", compareTypes);
        map.put("compareGroupID", compareGroupId);
        map.put("fieldType", fieldType);
        return map;
    }


	public void afterCreateNewData(EventObject e) {
		IFormView view = this.getView();
		IPageCache pageCache = this.getPageCache();
		FormShowParameter formShowParameter = view.getFormShowParameter();
		String shardStrategy = (String) formShowParameter.getCustomParam("strategy");
		// The mapper column is shown only for the map strategy, and the flag is cached as a string
		// because itemClick later reads it to decide whether to look up mapper keys.
		if ("MapStrategy".equals(shardStrategy)) {
			view.setVisible(true, "mapper");
			pageCache.put("isMapper", "true");
		} else {
			view.setVisible(false, "mapper");
			pageCache.put("isMapper", "false");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if ("bar_calc".equals(itemKey)) {
			IFormView view = this.getView();
			FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
			String entityNumber = filterGrid.getEntityNumber();
			FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
			FilterBuilder fb = new FilterBuilder(MetadataServiceHelper.getDataEntityType(entityNumber), filterCondition);
			fb.buildFilter();
			QFilter qFilter = fb.getQFilter();
			try {
				// The posted cache holds one list per condition row sent by the client, and it is
				// compared with the built condition to detect rows left without a value.
				List<List<Object>> filterList = (List<List<Object>>) postDataCache.invoke(filterGrid);
				if (qFilter != null) {
					// A filter was built but its row count differs from the posted count, so the
					// old results are cleared and the click is cancelled, which keeps itemClick
					// from running.
					if (filterCondition.getFilterRow().size() != filterList.size()) {
						view.showTipNotification(ResManager.loadKDString("存在条件未设置值。", "ShardingCalcIndexFormPlugin_1", "bos-cbs-plugin", new Object[0]));
						this.getModel().deleteEntryData("entryentity");
						evt.setCancel(true);
					}
				} else {
					// No filter could be built although rows were posted, so none of them carries
					// a usable value.
					if (filterList != null && !filterList.isEmpty()) {
						view.showTipNotification(ResManager.loadKDString("条件未设置值。", "ShardingCalcIndexFormPlugin_0", "bos-cbs-plugin", new Object[0]));
						this.getModel().deleteEntryData("entryentity");
						evt.setCancel(true);
					}
				}
			} catch (Exception e) {
				// Any failure, including a reflective call that cannot be made, cancels the click.
				evt.setCancel(true);
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		IFormView view = this.getView();
		if ("bar_calc".equals(itemKey)) {
			FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
			String entityNumber = filterGrid.getEntityNumber();
			ORM orm = ORM.create();
			IDataEntityType dataEntityType = orm.getDataEntityType(entityNumber);
			String pk = dataEntityType.getPrimaryKey().getName();
			FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
			FilterBuilder fb = new FilterBuilder(MetadataServiceHelper.getDataEntityType(entityNumber), filterCondition);
			fb.buildFilter();
			QFilter qFilter = fb.getQFilter();
			// Tables are ordered by the number after $, with the suffix _ sorted as 0, e.g. t$_,
			// t$2, t$10; because the comparator alone decides equality, two names with the same
			// suffix count as one entry.
			Set<String> tables = new TreeSet<>(Comparator.comparing((s) -> {
				String index = s.substring(s.indexOf("$") + 1);
				if (index.equals("_")) {
					return 0L;
				}
				return Long.parseLong(index);
			}));

			String tableName = dataEntityType.getAlias();
			if (qFilter != null) {
				// Dotted base data conditions are rewritten in place to id lists, so the query
				// below filters on the entity's own field.
				handleBaseDataToFormProperty(qFilter, dataEntityType);
				try (XDBContext ctx = XDB.createContext()) {
					ctx.addShardingListener((srs) -> {
						// Only the first sharding result and its first table are examined; in each
						// routed SQL the text is cut from the table's alias name, or from its full
						// name if the alias is absent, up to the next space, and back quotes are
						// removed, e.g. `t_x$3` followed by a space gives t_x$3.
						ShardingResult sr = srs[0];
						StatementInfo statementInfo = sr.getStatementInfo();
						if (statementInfo != null) {
							List<TableInfo> tableInfoList = statementInfo.getTableInfos();
							if(!tableInfoList.isEmpty()) {
								TableInfo tableInfo = tableInfoList.get(0);
								String name = tableInfo.getName();
								TableName tableNameOf = TableName.of(name);
								String aliasName = tableNameOf.getAliasName();
								SQLInfo[] sis = sr.getSQLInfos();
								for(SQLInfo si : sis) {
									String sql = si.getSql();
									int indexTable = sql.indexOf(aliasName);
									if(indexTable < 0) {
										indexTable = sql.indexOf(name);
									}
									sql = sql.substring(indexTable);
									int indexOf = sql.indexOf(' ');
									sql = sql.substring(0, indexOf);
									sql = sql.replaceAll("`", "");
									tables.add(sql);
								}
							}
						}
					});
					// running the query only serves to trigger the sharding listener above
					try (DataSet dataSet = ORM.create().queryDataSet("ShardingCalcIndexFormPlugin", entityNumber, pk, qFilter.toArray())) {

					}
				}
			} else {
				try {
					// Without a filter, every table that the table manager reports for the
					// entity's alias is listed; the lookup runs in the context of the entity's DB
					// route, and a failure leaves the set empty so the no-table tip is shown.
					DB.__setupExtContextForUsingXdbTableManager(DBRoute.of(dataEntityType.getDBRouteKey()), false, () -> {
						String[] shardingTable = XDBConfig.getTableManager().getShardingTable(tableName);
						tables.addAll(Arrays.asList(shardingTable));
						return null;
					});
				} catch (Exception e) {
					// ignore
				}
			}
			if (!tables.isEmpty()) {
				IDataModel model = this.getModel();

				IPageCache pageCache = this.getPageCache();
				String isMapper = pageCache.get("isMapper");
				// Rows from an earlier calculation are removed before the entry is refilled.
				model.deleteEntryData("entryentity");
				// 映射表
				TableName tn = TableName.of(tableName);
				// The map table name is derived from the logical table alias and is queried once
				// for each listed table.
				String mapTable = tn.getMapTable();
				for (String table : tables) {
					int rowIndex = model.createNewEntryRow("entryentity");
					model.setValue("table", table, rowIndex);
					// Mapper keys are fetched only in map mode and never for the table ending in
					// $_, whose suffix has no number to parse.
					if (Boolean.parseBoolean(isMapper) && !table.contains("$_")) {
						model.setValue("mapper", getMapperKey(dataEntityType.getDBRouteKey(), mapTable, getIndex(table)), rowIndex);
					}
				}
			} else {
				view.showTipNotification(ResManager.loadKDString("没有数据，无分片表。", "ShardingCalcIndexFormPlugin_2", "bos-cbs-plugin", new Object[0]));
				this.getModel().deleteEntryData("entryentity");
			}
		}
	}

	/**
	 * Turns each dotted condition on a base data field, at the root or nested, into an id list:
	 * for customer.number = 'C1' it queries the base data entity of customer for primary keys
	 * where number = 'C1', then rewrites the condition to customer in those keys. The filter
	 * objects are changed in place, so the caller's qFilter carries the result, and a query with
	 * no match leaves an empty in list.
	 */
	@SuppressWarnings("unchecked")
	private void handleBaseDataToFormProperty(QFilter qFilter, IDataEntityType dataEntityType) {
		ORM orm = ORM.create();
		List<QFilter.QFilterNest> nests = qFilter.getNests(true);
		List<QFilter> list = new ArrayList<>(nests.size() + 1);
		list.add(qFilter);
		for (QFilter.QFilterNest nest : nests) {
			list.add(nest.getFilter());
		}
		for (QFilter filter : list) {
			String property = filter.getProperty();
			int p = property.indexOf('.');
			if (p != -1) {
				String propertyName = property.substring(0, p);
				IDataEntityProperty baseDt = dataEntityType.getProperties().get(propertyName);
				String entity = ((IComplexProperty) baseDt).getComplexType().getName();
				IDataEntityType baseData = orm.getDataEntityType(entity);
				String entityPK = baseData.getPrimaryKey().getName();
				// A copy is queried so the condition keeps its value and comparison while only its
				// property is shortened to the part after the dot.
				QFilter curFilter = filter.__copy(false);
				curFilter.__setProperty(property.substring(p + 1));
				List<Object> pkList = new ArrayList<>();
				try (DataSet ds = orm.queryDataSet("ShardingCalcIndexFormPlugin", entity, entityPK, curFilter.toArray())) {
					while (ds.hasNext()) {
						Row next = ds.next();
						pkList.add(next.get(entityPK));
					}
				}
				filter.__setProperty(propertyName);
				filter.__setCP("in");
				filter.__setValue(pkList);
			}
		}
	}

	/**
	 * Returns fkey from the first map table row whose findex equals the index, or null when no row
	 * matches.
	 */
	private String getMapperKey(String dbRouteKey, String mapTable, Long index) {
		return DB.query(DBRoute.of(dbRouteKey), "select fkey from " + mapTable + " where findex =?", new Object[] {index},
				(rs) -> {
					if (rs.next()) {
						return rs.getString("fkey");
					}
					return null;
				});
	}

	/**
	 * E.g. t_x$12 gives 12; a name with no number after $ throws NumberFormatException.
	 */
	private Long getIndex(String table) {
		// 约定分表或映射表最后后缀 行结尾下标$+index
		return Long.parseLong(table.substring(table.indexOf("$") + 1));
	}
}
