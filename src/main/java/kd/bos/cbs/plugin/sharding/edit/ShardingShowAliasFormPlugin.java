/*
 * Fills a grid with one row per sharding configuration of the entity named by the "number" custom
 * parameter, showing its type, original table name and alias table name. Nothing is loaded when
 * the number is null or empty.
 */
package kd.bos.cbs.plugin.sharding.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.cbs.plugin.statistics.common.util.XDBStatisticsHelper;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableName;

public class ShardingShowAliasFormPlugin extends AbstractFormPlugin implements Const {
	
	public void afterCreateNewData(EventObject e) {
		IFormView view = getView();
		String entityNumber = (String)view.getFormShowParameter().getCustomParam("number");
		if (Objects.nonNull(entityNumber) && StringUtils.isNotEmpty(entityNumber)) {
			showAliasInfo(entityNumber);
		}
	}
	
	private void showAliasInfo(String entityNumber) {
		IDataModel model = getModel();
		// Existing rows are cleared first, so each load lists the configurations only once.
		model.deleteEntryData("entryentity");
		ShardConfigEntity loadConfig = ShardConfigRepository.get().loadConfig(entityNumber);
		List<ShardingConfig> shardingConfigs = loadConfig.toShardingConfigs();
		for (ShardingConfig sc : shardingConfigs) {
			// TableName splits the configured table into its original name and its alias name.
			TableName table = TableName.of(sc.getTable());
			int rowIndex = model.createNewEntryRow("entryentity");
			model.setValue("type", XDBStatisticsHelper.getTypeFromConfig(sc), rowIndex);
			model.setValue("origintable", table.getOriginalName(), rowIndex);
			model.setValue("aliastable", table.getAliasName(), rowIndex);
		}
	}
}
