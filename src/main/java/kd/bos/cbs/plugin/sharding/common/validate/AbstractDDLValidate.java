/*
 * Compares the column lists of an original table and a shard table, and reshapes the shard's
 * columns to match. The constructor loads both lists once through the subclass's queryColumns,
 * reading the original via dbRoute and the shard via shardTableRoute. validate and fix then work
 * on those cached lists, and fix reloads the shard list after dropping leftover $tmp columns. fix
 * drops shard-only columns and passes missing and differing columns to dropAndAddColumn. For
 * missing columns it reads their index definitions through queryIndexInColumns first and rebuilds
 * them afterwards. Subclasses supply the database-specific SQL.
 */
package kd.bos.cbs.plugin.sharding.common.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractDDLValidate {

	private static final Log log = LogFactory.getLog(AbstractDDLValidate.class);

	// 原表路由
	protected DBRoute dbRoute;
	// 分表路由
	protected DBRoute shardTableRoute;
	// 原来的表名
	protected String compareTable;
	// 分表名
	protected String toCompareTable;
	// 原来的表 字段列表
	protected List<Column> columns;
	// 分表路由的表 字段列表
	protected List<Column> toCompareColumns;

	/**
	 * Names the helper columns that modifyColumn creates. removeTempColumnFirst lowercases names
	 * before matching, so a leftover suffix in any case is found.
	 */
	protected static final String TMP_SUFFIX = "$tmp";

	/**
	 * Stored-procedure call run by both dropColumn overloads, with the upper-cased table and
	 * column names bound to its two placeholders.
	 */
	protected static final String DROP_COLUMN_KSQL = "EXEC p_AlterColumn ?, ?, 'NULL', 'NULL', '1001', 'NULL'";

	/**
	 * @param compareTable   原来的表名
	 * @param toCompareTable 分表名
	 */
	public AbstractDDLValidate(DBRoute dbRoute, String compareTable, String toCompareTable) {
		// Both constructors end by loading the two column lists, so creating a validator already
		// queries the database. That load runs before any subclass constructor body, so
		// queryColumns overrides cannot rely on subclass instance fields.
		this.dbRoute = dbRoute;
		// With this constructor the shard table is read and altered on the same route as the
		// original.
		this.shardTableRoute = dbRoute;
		this.compareTable = compareTable;
		this.toCompareTable = toCompareTable;
		doQueryColumns();
	}

	/**
	 * @param shardTableRoute 分表路由
	 * @param compareTable    原来的表名
	 * @param toCompareTable  分表名
	 */
	public AbstractDDLValidate(DBRoute dbRoute, DBRoute shardTableRoute, String compareTable, String toCompareTable) {
		this.dbRoute = dbRoute;
		this.shardTableRoute = shardTableRoute;
		this.compareTable = compareTable;
		this.toCompareTable = toCompareTable;
		doQueryColumns();
	}

	/**
	 * 获取表字段信息
	 *
	 * @param table 表名
	 * @return 表字段信息列表
	 */
	abstract List<Column> queryColumns(String table);

	/**
	 * This is the overload used for the initial load of both tables and for the reload in
	 * removeTempColumnFirst.
	 */
	abstract List<Column> queryColumns(String table, DBRoute dbRoute);

	final void doQueryColumns() {
		if (columns == null) {
			// The null checks keep already loaded lists; the shard table is read through
			// shardTableRoute, which equals dbRoute when the three-argument constructor is used.
			columns = this.queryColumns(compareTable, dbRoute);
		}
		if (toCompareColumns == null) {
			toCompareColumns = this.queryColumns(toCompareTable, shardTableRoute);
		}
	}

	/**
	 * The set's iteration order is the order the subclass receives. fix passes its missing columns
	 * as a TreeSet, so they arrive in column-id order, while differing columns arrive as a
	 * HashSet.
	 */
	abstract void dropAndAddColumn(Set<Column> columns);

	/**
	 * The result maps an index name to its columns. recoverIndexToColumn calls isEmpty on it, so
	 * it must not be null. Callers read it before dropAndAddColumn and replay it afterwards.
	 */
	abstract Map<String, List<Column>> queryIndexInColumns(Set<Column> lackedColumns);

	/**
	 * 验证两个表的结构是否一致
	 *
	 * @return true 不一致，   false 一致
	 */
	public final boolean validate() {
		// A count mismatch alone means the tables differ. For example, 12 original columns against
		// 11 shard columns returns true without comparing any names.
		if (columns.size() != toCompareColumns.size()) {
			return true;
		}

		// 创建两个 Map，分别以字段名为键，字段信息为值
		Map<String, Column> oriTableColumnMap = new HashMap<>();
		Map<String, Column> shardTableColumnMap = new HashMap<>();

		// 将原始表的字段信息存储到 oriTableColumnMap 中
		for (Column column : columns) {
			// Keys are exact names, so names that differ only in case are separate columns, and a
			// repeated name keeps its last entry.
			oriTableColumnMap.put(column.getColumnName(), column);
		}
		for (Column toCompareColumn : toCompareColumns) {
			shardTableColumnMap.put(toCompareColumn.getColumnName(), toCompareColumn);
		}
		// 遍历原始表的字段信息
		for (Map.Entry<String, Column> entry : oriTableColumnMap.entrySet()) {
			String key = entry.getKey();
			Column column = entry.getValue();
			// 检查分表是否有对应字段且字段信息一致，否则需要修改
			Column shardColumn = shardTableColumnMap.get(key);
			if (shardColumn == null || !shardColumn.equals(column)) {
				return true;
			}
		}

		return false;
	}

	public final void fix() {
		// This must come first: it drops leftover $tmp columns from the shard and reloads
		// toCompareColumns, and every comparison below uses the reloaded list.
		removeTempColumnFirst();

		Map<String, Column> oriTableColumnMap = new HashMap<>();
		Map<String, Column> shardTableColumnMap = new HashMap<>();

		// 将原始表的字段信息存储到 oriTableColumnMap 中
		for (Column column : columns) {
			oriTableColumnMap.put(column.getColumnName(), column);
		}
		for (Column toCompareColumn : toCompareColumns) {
			shardTableColumnMap.put(toCompareColumn.getColumnName(), toCompareColumn);
		}
		// 存放存在于原始表中但不在分表中的字段
		List<Column> oriMapNotInShardMap = new ArrayList<>(oriTableColumnMap.size());
		// 存放存在于分表中但不在原始表中的字段
		List<Column> shardMapNotInOriMap = new ArrayList<>();
		// 存放不同的字段
		List<Column> differentColumn = new ArrayList<>();

		// 遍历原始表的字段名
		for (Map.Entry<String, Column> entry : oriTableColumnMap.entrySet()) {
			String key = entry.getKey();
			if (!shardTableColumnMap.containsKey(key)) {
				oriMapNotInShardMap.add(entry.getValue());
			}
		}

		// 遍历分表的字段名
		for (Map.Entry<String, Column> entry : shardTableColumnMap.entrySet()) {
			// Shard-only columns collected here are dropped from the shard further down.
			String key = entry.getKey();
			if (!oriTableColumnMap.containsKey(key)) {
				shardMapNotInOriMap.add(entry.getValue());
			}
		}
		// 遍历原始表的字段信息
		for (Map.Entry<String, Column> entry : oriTableColumnMap.entrySet()) {
			String key = entry.getKey();
			Column column = entry.getValue();
			// 检查分表是否有对应字段且字段信息一致，否则需要修改
			Column shardColumn = shardTableColumnMap.get(key);
			// Only names present in both tables are compared here. The value kept is the original
			// table's column, so dropAndAddColumn later recreates it with the original definition.
			if (shardColumn != null && !column.equals(shardColumn)) {
				differentColumn.add(entry.getValue());
			}
		}

		// 判断是否缺少字段
		Set<String> columnNames = columns.stream().map(Column::getColumnName).collect(Collectors.toSet());
		Set<String> toCompareColumnNames = toCompareColumns.stream().map(Column::getColumnName).collect(Collectors.toSet());
		// After this set difference, columnNames holds the names present only in the original, so
		// an empty set skips the whole missing-column step.
		columnNames.removeAll(toCompareColumnNames);
		// Ordering by columnId hands missing columns over in the original's order, and two columns
		// with the same id count as one. For example, missing ids 7 and 3 are passed as 3 then 7.
		Set<Column> lackedColumns = new TreeSet<>(Comparator.comparing(Column::getColumnId));
		if (!columnNames.isEmpty()) {
			for (String columnName : columnNames) {
				for (Column column : columns) {
					if (columnName.equals(column.getColumnName())) {
						lackedColumns.add(column);
						break;
					}
				}
			}
			if (log.isInfoEnabled()) {
				log.info("AbstractDDLValidate lackColumns:" + Arrays.toString(columnNames.toArray()));
			}
			// 查询索引
			Map<String, List<Column>> queryIndexInColumns = queryIndexInColumns(lackedColumns);
			// 补上缺失的字段
			dropAndAddColumn(lackedColumns);
			// 重建索引
			recoverIndexToColumn(queryIndexInColumns);
		}


		//  删除异常字段
		for (Column column : shardMapNotInOriMap) {
			dropColumn(toCompareTable, shardTableRoute, column);
		}
		// Differing columns are recreated from the original definitions. An empty set is still
		// passed when nothing differs.
		dropAndAddColumn(new HashSet<>(differentColumn));
	}

	/**
	 * 旧版修复
	 */
	@Deprecated
	public final void __fix() {

		removeTempColumnFirst();

		// Matches columns by position, unlike fix, which matches them by name.
		int columnSize = columns.size();
		int toCompareSize = toCompareColumns.size();

		if (columnSize > toCompareSize) {

			// If the shard's last column equals the original column at the same position, the
			// shard is treated as a prefix of the original. For example, with 10 original and 8
			// shard columns and equal eighth columns, original columns 9 and 10 are added.
			Column toCompareLastColumn = toCompareColumns.get(toCompareSize - 1);
			Column atCurrentPosColumn = columns.get(toCompareSize - 1);

			Set<Column> lackedColumns = new HashSet<>();
			if (atCurrentPosColumn.equals(toCompareLastColumn)) {
				// 字段少
				for (int i = toCompareSize; i < columnSize; i++) {
					Column column = columns.get(i);
					lackedColumns.add(column);
				}

				Map<String, List<Column>> queryIndexInColumns = queryIndexInColumns(lackedColumns);

				dropAndAddColumn(lackedColumns);

				recoverIndexToColumn(queryIndexInColumns);

			} else {
				// 字段相同，顺序不同
				Set<Column> modifyColumns = new HashSet<>();
				// Otherwise each original column that mismatches at its position, or lies beyond
				// the shard's length, is lacked. The shard column at each mismatched position goes
				// to modifyColumns.
				for (int i = 0; i < columnSize; i++) {
					Column column = columns.get(i);
					if (toCompareSize <= i) {
						lackedColumns.add(column);
					} else {
						if (!column.equals(toCompareColumns.get(i))) {
							lackedColumns.add(column);
							modifyColumns.add(toCompareColumns.get(i));
						}
					}
				}
				// A lacked column whose name also appears in modifyColumns is removed from lacked,
				// because modifyColumn recreates it by name from the original.
				lackedColumns.removeIf(column -> {
					String columnName = column.getColumnName();
					for (Column c : modifyColumns) {
						if (columnName.equals(c.getColumnName())) {
							return true;
						}
					}
					return false;
				});

				modifyColumn(modifyColumns, lackedColumns);
			}
		} else {

			Set<Column> modifyColumn = new HashSet<>();
			// With at least as many shard columns, only the first columnSize positions are
			// compared, and extra shard columns are left alone.
			for (int i = 0; i < columnSize; i++) {
				Column column = columns.get(i);
				if (!column.equals(toCompareColumns.get(i))) {
					modifyColumn.add(column);
				}
			}
			if (!modifyColumn.isEmpty()) {
				modifyColumn(modifyColumn, null);
			}
		}
	}

	/**
	 * 删除临时字段
	 */
	private void removeTempColumnFirst() {

		boolean hasTemp = false;
		Set<Column> modifyColumns = new HashSet<>(2);

		int columnId = -1;

		// Every column ending in the suffix is dropped, but only the first one's columnId is kept
		// as the start position for the index rebuild.
		for (Column column : toCompareColumns) {
			String columnName = column.getColumnName().toLowerCase(Locale.ENGLISH);
			if (columnName.endsWith(TMP_SUFFIX)) {
				dropColumn(toCompareTable, shardTableRoute, column);
				if (log.isInfoEnabled()) {
					log.info("AbstractDDLValidate tableName:" + toCompareTable + "@tmpColumn:" + columnName);
				}
				hasTemp = true;
				if (columnId == -1) {
					columnId = column.getColumnId();
				}
			}
		}
		if (hasTemp) {
			toCompareColumns = this.queryColumns(toCompareTable, shardTableRoute);
			// columnId is used as a 1-based position in the reloaded list. For example, id 4 with
			// 6 reloaded columns takes indexes 3 to 5, which are columns 4, 5 and 6.
			for (int i = columnId; i <= toCompareColumns.size(); i++) {
				modifyColumns.add(toCompareColumns.get(i - 1));
			}
		}
		// Only the indexes on columns from that position onward are rebuilt, and nothing runs when
		// no temp column was found.
		if (!modifyColumns.isEmpty()) {
			Map<String, List<Column>> queryIndexInColumns = queryIndexInColumns(modifyColumns);
			recoverIndexToColumn(queryIndexInColumns);
		}
	}

	private void modifyColumn(Set<Column> modifyColumns, Set<Column> lackedColumns) {
		//  修改的列加上缺失的列，一起构建索引
		Set<Column> columnSet = new TreeSet<>(Comparator.comparing(Column::getColumnId));
		if (null == lackedColumns) {
			columnSet.addAll(modifyColumns);
		} else {

			for (Column m : modifyColumns) {
				String columnName = m.getColumnName();
				for (Column c : columns) {
					if (columnName.equals(c.getColumnName())) {
						columnSet.add(c);
						break;
					}
				}
			}

			columnSet.addAll(lackedColumns);
		}

		Map<String, List<Column>> queryIndexInColumns = queryIndexInColumns(columnSet);

		// Each helper copies its column's type, size, nullability, default and id under the
		// suffixed name, so the data fits while the column is recreated.
		Set<Column> collectSet = new HashSet<>(modifyColumns.size());
		modifyColumns.forEach(column->{
			Column tempColumn = new Column();
			tempColumn.setColumnName(column.getColumnName() + TMP_SUFFIX);
			tempColumn.setDataType(column.getDataType());
			tempColumn.setDataLength(column.getDataLength());
			tempColumn.setDataPrecision(column.getDataPrecision());
			tempColumn.setDataScale(column.getDataScale());
			tempColumn.setNullable(column.isNullable());
			tempColumn.setDataDefault(column.getDataDefault());
			tempColumn.setColumnId(column.getColumnId());

			collectSet.add(tempColumn);
		});
		// The order matters: add helpers, copy data into them, recreate the columns, copy data
		// back, rebuild indexes, then drop the helpers.
		dropAndAddColumn(collectSet);

		moveDataToTempColumn(modifyColumns, true);
		dropAndAddColumn(columnSet);
		// 搬回数据
		moveDataToTempColumn(modifyColumns, false);
		recoverIndexToColumn(queryIndexInColumns);
		// 移除辅助字段
		for (Column c : collectSet) {
			// The two-argument overload runs on dbRoute, not shardTableRoute.
			dropColumn(toCompareTable, c);
		}
	}

	/**
	 * 重建索引
	 *
	 * @param queryIndexInColumns 需要重建的索引信息
	 */
	private final void recoverIndexToColumn(Map<String, List<Column>> queryIndexInColumns) {
		if (!queryIndexInColumns.isEmpty()) {
			// toCompareTable must contain a $, because a result of -1 would make substring throw.
			// The suffix keeps the $, so t_foo$3 gives $3.
			int indexOf = toCompareTable.lastIndexOf("$");
			String shardingIndex = toCompareTable.substring(indexOf);
			queryIndexInColumns.forEach((k, v) -> {
				int pos = k.lastIndexOf("$");

				// 去掉索引名原有的分表后缀，换成当前分表后缀
				String indexName;
				if (pos == -1) {
					indexName = k;
				} else {
					// For example, index IDX_FOO$1 on shard $3 becomes IDX_FOO$3. A name without a
					// $ is not upper-cased and simply gets the suffix appended.
					indexName = k.substring(0, pos).toUpperCase();
				}
				indexName = indexName + shardingIndex;

				StringBuilder fields = new StringBuilder(128);
				for (int i = 0; i < v.size(); i++) {
					if (i > 0) {
						fields.append(',');
					}
					fields.append(v.get(i).getColumnName());
				}
				String fieldsStr = fields.toString();
				// Columns are listed in the order the index map gives them, and an index name
				// already in KSQL_INDEXES is skipped rather than created twice.
				String recoverSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '" + indexName + "') "
						+ "CREATE INDEX " + indexName + " ON " + toCompareTable.toUpperCase() + " ( " + fieldsStr + " )";
				DB.execute(shardTableRoute, recoverSql);
			});
		}
	}

	/**
	 * 移动数据到临时字段或者移回来
	 *
	 * @param modifyColumns 需要操作的字段集合
	 * @param toTemp        true, 移动到临时
	 */
	private final void moveDataToTempColumn(Set<Column> modifyColumns, boolean toTemp) {
		StringBuilder updateSql = new StringBuilder(128);
		for (Column column : modifyColumns) {
			// The builder is reset for each column, and each UPDATE has no WHERE clause, so it
			// copies the value in every row.
			updateSql.setLength(0);
			if (toTemp) {
				updateSql.append("UPDATE ").append(toCompareTable).append(" SET ").append(column.getColumnName())
						.append(TMP_SUFFIX).append(" = ").append(column.getColumnName());
			} else {
				updateSql.append("UPDATE ").append(toCompareTable).append(" SET ").append(column.getColumnName())
						.append(" = ").append(column.getColumnName()).append(TMP_SUFFIX);
			}
			DB.execute(shardTableRoute, updateSql.toString());
		}
	}

	/**
	 * Appends the DEFAULT clause of a char(1) column: a char read from the source (such as '0' or a
	 * space) as a quoted literal, any other default as the text it was read as.
	 */
	protected static void appendCharDefault(StringBuilder addSql, Object dataDefault) {
		if (dataDefault instanceof Character) {
			addSql.append(" DEFAULT '").append(dataDefault).append("'");
		} else {
			addSql.append(" DEFAULT ").append(dataDefault);
		}
	}

	/**
	 * Runs on the original table's route, whatever table name is passed.
	 */
	protected void dropColumn(String table, Column column) {
		DB.execute(dbRoute, DROP_COLUMN_KSQL, new Object[]{table.toUpperCase(), column.getColumnName().toUpperCase()});
	}

	protected void dropColumn(String table, DBRoute curDBRoute, Column column) {
		DB.execute(curDBRoute, DROP_COLUMN_KSQL, new Object[]{table.toUpperCase(), column.getColumnName().toUpperCase()});
	}

	protected final int parseIntNullAsZero(String string) {
		// A null string yields 0, while any other non-numeric text throws NumberFormatException.
		return string == null ? 0 : Integer.parseInt(string);
	}

	protected final long parseLongNullAsZero(String string) {
		return string == null ? 0 : Long.parseLong(string);
	}
}
