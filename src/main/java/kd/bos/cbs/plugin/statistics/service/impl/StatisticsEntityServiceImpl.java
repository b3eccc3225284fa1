/*
 * Reads and updates statistic header records of the "bos_cbs_shard_statistic" entity with
 * hand-built SQL. The table name, the column names and the database route all come from that
 * entity's ORM metadata instead of being hard-coded. Each method resolves them again on every
 * call. Results are mapped into StatisticsEntity objects by column alias.
 */
package kd.bos.cbs.plugin.statistics.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.cbs.plugin.statistics.common.entity.StatisticsEntity;
import kd.bos.cbs.plugin.statistics.service.StatisticsEntityService;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.xdb.hint.NoShardingHint;

public class StatisticsEntityServiceImpl implements StatisticsEntityService {
	
	/**
	 * Shared singleton returned by StatisticsEntityService.get().
	 */
	public static final StatisticsEntityServiceImpl instance = new StatisticsEntityServiceImpl();
	
	@Override
	public StatisticsEntity queryStatisticsByEntityNumber(String entityNumber) {
		// Metadata aliases are resolved on each call, so the SQL follows whatever table and column
		// names the entity definition maps to.
		IDataEntityType dt = ORM.create().getDataEntityType("bos_cbs_shard_statistic");
		String table = dt.getAlias();
		String fidField = dt.getPrimaryKey().getAlias();
		String entityNumberField = dt.getProperties().get("entitynumber").getAlias();
		String createTimeField = dt.getProperties().get("createtime").getAlias();
		String versionField = dt.getProperties().get("version").getAlias();
		String modifyTimeField = dt.getProperties().get("modifytime").getAlias();

		// Only the entity number is a bound parameter. Every other part of the statement comes
		// from metadata aliases.
		String sql = "select " + fidField + ", " + entityNumberField + ", "
				+ createTimeField + ", "
				+ versionField + ", "
				+ modifyTimeField + " from " + table + " where "
				+ entityNumberField + " = ? ";

		sql = "/*dialect*/" + NoShardingHint.genNoShardingSQL(sql);
		// A StatisticsEntity is always returned, even when nothing matches, with its fields left
		// unset. If several rows share the entity number, only the first one read is used.
		return DB.query(DBRoute.of(dt.getDBRouteKey()), sql, new Object[] { entityNumber }, rs -> {
			StatisticsEntity statisticsEntity = new StatisticsEntity();
			if (rs.next()) {
				// Columns are read by alias name, so this mapping stays correct however the SELECT
				// list is ordered.
				statisticsEntity.setId(rs.getLong(fidField));
				statisticsEntity.setEntityNumber(rs.getString(entityNumberField));
				statisticsEntity.setCreateTime(rs.getDate(createTimeField));
				statisticsEntity.setVersion(rs.getLong(versionField));
				statisticsEntity.setModifyTime(rs.getDate(modifyTimeField));
			}
			return statisticsEntity;
		});
	}

	@Override
	public List<StatisticsEntity> queryAllStatistics() {
		IDataEntityType dt = ORM.create().getDataEntityType("bos_cbs_shard_statistic");
		String table = dt.getAlias();
		String fidField = dt.getPrimaryKey().getAlias();
		String entityNumberField = dt.getProperties().get("entitynumber").getAlias();
		String createTimeField = dt.getProperties().get("createtime").getAlias();
		String versionField = dt.getProperties().get("version").getAlias();
		String modifyTimeField = dt.getProperties().get("modifytime").getAlias();

		// There is no WHERE clause, so every header row is returned.
		String sql = "select " + fidField + ", " + entityNumberField + ", "
				+ createTimeField + ", "
				+ versionField + ", "
				+ modifyTimeField + " from " + table;
		sql = "/*dialect*/" + NoShardingHint.genNoShardingSQL(sql);
		return DB.query(DBRoute.of(dt.getDBRouteKey()), sql, rs -> {
			// An empty table yields an empty list.
			List<StatisticsEntity> ret = new ArrayList<>(16);
			while(rs.next()) {
				StatisticsEntity statisticsEntity = new StatisticsEntity();
				statisticsEntity.setId(rs.getLong(fidField));
				statisticsEntity.setEntityNumber(rs.getString(entityNumberField));
				statisticsEntity.setCreateTime(rs.getDate(createTimeField));
				statisticsEntity.setVersion(rs.getLong(versionField));
				statisticsEntity.setModifyTime(rs.getDate(modifyTimeField));
				ret.add(statisticsEntity);
			}
			return ret;
		});
	}

	@Override
	public void updateStatisticsVersion(String entityNumber, Date date) {
		IDataEntityType dt = ORM.create().getDataEntityType("bos_cbs_shard_statistic");
		String table = dt.getAlias();
		String entityNumberField = dt.getProperties().get("entitynumber").getAlias();
		String versionField = dt.getProperties().get("version").getAlias();
		String modifyTimeField = dt.getProperties().get("modifytime").getAlias();
		// The increment happens inside the UPDATE as version = version + 1, so the database adds
		// one to the stored value rather than writing a value read earlier. For example, a stored
		// version of 4 becomes 5. Every row with the given entity number is updated, and if none
		// match, nothing changes.
		String sql = "update " + table + " set " + versionField + " = " + versionField + "+1 , " + modifyTimeField + " = ? where " + entityNumberField + " = ?";
		sql = "/*dialect*/" + NoShardingHint.genNoShardingSQL(sql);
		// The parameter order must follow the placeholders: the modify time first, then the entity
		// number.
		DB.execute(DBRoute.of(dt.getDBRouteKey()), sql, new Object[] { date, entityNumber });
	}
}
