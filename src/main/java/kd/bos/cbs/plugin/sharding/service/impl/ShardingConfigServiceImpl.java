/*
 * Reads one sharding configuration row by entity number through plain SQL. Table and column names
 * are taken from the ORM metadata of bos_cbs_shard_config, so the query follows that entity's
 * aliases. The statement runs on the entity's own DB route with a no-sharding hint.
 */
package kd.bos.cbs.plugin.sharding.service.impl;

import java.util.List;

import kd.bos.cbs.plugin.sharding.common.entity.ShardingConfigEntity;
import kd.bos.cbs.plugin.sharding.service.ShardingConfigService;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.xdb.hint.NoShardingHint;

public class ShardingConfigServiceImpl implements ShardingConfigService {
    /**
     * Eagerly created single instance returned by ShardingConfigService.get(); the class has no
     * other fields, so each call works only from its argument and the metadata.
     */
    public static final ShardingConfigServiceImpl instance = new ShardingConfigServiceImpl();

    @Override
    public ShardingConfigEntity queryShardingConfigByEntityName(String entityName) {
        IDataEntityType dt = ORM.create().getDataEntityType("bos_cbs_shard_config");

        String table = dt.getAlias();
        String fidField = dt.getPrimaryKey().getAlias();
        String entityNumberField = dt.getProperties().get("entitynumber").getAlias();
        String fieldsField = dt.getProperties().get("shardingfields").getAlias();
        String strategyField = dt.getProperties().get("strategy").getAlias();
        String strategyZhCNField = dt.getProperties().get("strategyzh_cn").getAlias();
        String operatorField = dt.getProperties().get("operationlog").getAlias();
        String configStatusField = dt.getProperties().get("configstatus").getAlias();
        String paramsField = dt.getProperties().get("strategyparams").getAlias();
        String versionField = dt.getProperties().get("version").getAlias();
        String createTimeField = dt.getProperties().get("createtime").getAlias();
        String modifyTimeField = dt.getProperties().get("modifytime").getAlias();

        // Only entityName is bound as a parameter. The table and column names are metadata aliases
        // joined into the SQL text, and the result set is read back later by those same aliases.
        String sql = "select "
                + fidField + ", "
                + entityNumberField
                + "," + fieldsField
                + "," + strategyField
                + "," + strategyZhCNField
                + "," + operatorField
                + "," + configStatusField
                + "," + paramsField
                + "," + versionField
                + "," + createTimeField
                + "," + modifyTimeField
                + " from " + table
                + " where " + entityNumberField + " = ? "
                ;

        // The hint wrapping is applied first and the dialect marker is then put in front of the
        // result, so the marker stays at the very start of the statement.
        sql = "/*dialect*/" + NoShardingHint.genNoShardingSQL(sql);

        // Reads at most the first matching row. With no match an empty ShardingConfigEntity comes
        // back instead of null, so callers must tell it apart by its fields.
        return DB.query(DBRoute.of(dt.getDBRouteKey()), sql, new Object[]{entityName}, rs -> {
            if(rs.next()) {
                // Arguments follow the constructor's order, not the select order: params and
                // status come before the operation log, and both times are read as dates.
                return new ShardingConfigEntity(
                        rs.getLong(fidField),
                        rs.getString(entityNumberField),
                        rs.getString(fieldsField),
                        rs.getString(strategyField),
                        rs.getString(strategyZhCNField),
                        rs.getString(paramsField),
                        rs.getString(configStatusField),
                        rs.getString(operatorField),
                        rs.getLong(versionField),
                        rs.getDate(createTimeField),
                        rs.getDate(modifyTimeField)
                );
            } else {
                return new ShardingConfigEntity();
            }
        });
    }

    @Override
    public List<ShardingConfigEntity> queryAllShardingConfig() {
        return null;
    }
}
