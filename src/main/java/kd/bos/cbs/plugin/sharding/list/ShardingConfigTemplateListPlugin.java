/*
 * Exports the selected sharding configuration template records as a downloadable SQL script and
 * localizes the strategy column of the list. When the bar_gen_sql toolbar item is clicked, the
 * selected primary keys are loaded, and a header comment plus DELETE/INSERT statements for each
 * record are appended into one buffer. The buffer is saved as UTF-8 to the temp file cache and
 * opened by URL. Separately, beforeCreateListDataProvider installs a provider that rewrites the
 * strategy text of each fetched row before it is shown.
 */
package kd.bos.cbs.plugin.sharding.list;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class ShardingConfigTemplateListPlugin extends AbstractListPlugin implements Const {

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// Only bar_gen_sql is handled, and nothing at all happens (no file, no message) when no
		// row is selected.
		if ("bar_gen_sql".equals(itemKey)) {
			IFormView view = this.getView();
			BillList billList = view.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if (!selectedRows.isEmpty()) {
				Object[] pkIds = selectedRows.getPrimaryKeyValues();
				Map<Object, DynamicObject> dynamicObjectMap =
						BusinessDataServiceHelper.loadFromCache(pkIds, "bos_cbs_shard_config_tpl");
				// Initial capacity reserves about 1024 chars per record plus one block for the
				// header; for example, 3 selected rows give (3 + 1) * 1024 = 4096.
				StringBuilder sqlScript = new StringBuilder((pkIds.length + 1) * 1024);
				// The header goes first so that its note about editing FISOEM sits above every
				// generated statement.
				sqlScript.append(scriptHead());
				dynamicObjectMap.forEach((k, v) -> {
					sqlScript.append(genFormShardingConfigTplSql(v));
				});
				TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
				String url = tempFileCache.saveAsUrl("kd_biz_xx_form_sc_tpl.sql",
						sqlScript.toString().getBytes(StandardCharsets.UTF_8), 500);
				view.openUrl(url);
				view.showMessage(ResManager.loadKDString("导出成功。",
						"ShardingConfigTemplateListPlugin_1", "bos-cbs-plugin"));
			}
		}
	}

	@Override
	public void beforeCreateListDataProvider(final BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new ShardConfigTemplateDataProvider());
	}

	// 构造数据列表数据封装查询类，为列表数据进行转换。
	static class ShardConfigTemplateDataProvider extends ListDataProvider {
		/**
		 * Pages through the list as the base provider does, then replaces the raw strategy name in
		 * each row with the string from ResManager for that strategy's resource key.
		 */
		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			DynamicObjectCollection rows = super.getData(start, limit);
			// An empty page is returned unchanged, so no rows are touched.
			if (rows.isEmpty()) {
				return rows;
			}
			for (final DynamicObject row : rows) {
				String strategy = row.getString("strategyzh_cn");
				String strategy_multilang;
				// Null or empty strategy values keep their value, while any non-empty value not
				// matched by a case below is overwritten with an empty string.
				if (!StringUtils.isEmpty(strategy)) {
					switch (strategy) {
					case "ID时序策略":
						strategy_multilang = ResManager.loadKDString("ID时序策略",
								"ShardingChooseStrategyEditPlugin_19", "bos-cbs-plugin");
						break;
					case "哈希取模":
						strategy_multilang = ResManager.loadKDString("哈希取模",
								"ShardingChooseStrategyEditPlugin_21", "bos-cbs-plugin");
						break;
					case "按日分片":
						strategy_multilang = ResManager.loadKDString("按日分片",
								"ShardingChooseStrategyEditPlugin_3", "bos-cbs-plugin");
						break;
					case "按月分片":
						strategy_multilang = ResManager.loadKDString("按月分片",
								"ShardingChooseStrategyEditPlugin_7", "bos-cbs-plugin");
						break;
					case "按年分片":
						strategy_multilang = ResManager.loadKDString("按年分片",
								"ShardingChooseStrategyEditPlugin_10", "bos-cbs-plugin");
						break;
					case "日期求模分片":
						strategy_multilang = ResManager.loadKDString("日期求模分片",
								"ShardingChooseStrategyEditPlugin_13", "bos-cbs-plugin");
						break;
					case "映射策略":
						strategy_multilang = ResManager.loadKDString("映射策略",
								"ShardingChooseStrategyEditPlugin_26", "bos-cbs-plugin");
						break;
					case "自定义策略":
						strategy_multilang = ResManager.loadKDString("自定义策略",
								"ShardingChooseStrategyEditPlugin_23", "bos-cbs-plugin");
						break;
					default:
						strategy_multilang = "";
					}
					row.set("strategyzh_cn", strategy_multilang);
				}
			}
			return rows;
		}
	}

	/**
	 * Builds the script's opening block comment with the current user's name, using "\r\n" and
	 * "\n" as the line breaks that fill the format placeholders.
	 */
	private String scriptHead() {
		return String.format(ResManager.loadKDString(
				"/* creator:%1$s%2$s请手工修改是否原厂字段FISOEM,描 述：0代表非原厂，1表示原厂。%3$s*/%4$s。",
				"ShardingConfigTemplateListPlugin_0", "bos-cbs-plugin"), RequestContext.get().getUserName()
				, "\r\n", "\n", "\r\n");
	}

	private String genFormShardingConfigTplSql(DynamicObject v) {
		StringBuilder ret = new StringBuilder(1024);
		String strategyParams = v.getString("strategyparams");
		// Strips exactly one trailing newline, so "a=1\nb=2\n" becomes "a=1\nb=2", while "a=1\n\n"
		// keeps one newline.
		int lastIndexOfN = strategyParams != null ? strategyParams.lastIndexOf("\n") : -1;
		if (lastIndexOfN != -1 && lastIndexOfN == strategyParams.length() - 1) {
			strategyParams = strategyParams.substring(0, lastIndexOfN);
		}
		// Deleting by FID before inserting lets the script run more than once; each run replaces
		// the row with the same primary key instead of adding a duplicate.
		ret.append("DELETE FROM ").append("T_CBS_SHARD_CONFIG_TPL")
				.append(" WHERE FID=").append(v.getPkValue()).append(";\r\n");
		ret.append("INSERT INTO ")
				.append("T_CBS_SHARD_CONFIG_TPL")
				.append(" (FID, FENTITYNUMBER, FNUMBER, FSHARDINGFIELDS, FSTRATEGYZH_CN, FSTRATEGYPARAMS, FSTRATEGY, FISOEM)")
				.append(" VALUES(").append(v.getPkValue())
				.append(", '").append(sqlText(v.getDynamicObject("entitynumber").getString("number")))
				.append("', '").append(sqlText(v.getString("number")))
				.append("', '").append(sqlText(v.getString("shardingfields")))
				.append("', '").append(sqlText(v.getString("strategyzh_cn")))
				.append("', '").append(sqlText(strategyParams))
				.append("', '").append(sqlText(v.getString("strategy")))
				.append("', '").append(0)
				.append("');\r\n");
		// The localized row is removed by FID rather than FPKID because FPKID is regenerated on
		// every export and would not match a previous run.
		ret.append("DELETE FROM ").append("T_CBS_SHARD_CONFIG_TPL_L")
				.append(" WHERE FID=").append(v.getPkValue()).append(";\r\n");
		// Only a zh_CN name row is produced, keyed by a new string id from ID.genStringId().
		ret.append("INSERT INTO ")
				.append("T_CBS_SHARD_CONFIG_TPL_L")
				.append(" (FPKID, FID, FLOCALEID, FNAME) VALUES('")
				.append(ID.genStringId()).append("', ").append(v.getPkValue())
				.append(", '").append("zh_CN").append("'")
				.append(", '").append(sqlText(v.getString("name"))).append("');\r\n\r\n");
		return ret.toString();
	}

	/**
	 * Doubles single quotes so values can sit inside SQL string literals; for example, O'Neil
	 * becomes O''Neil.
	 */
	private static String sqlText(String s) {
		return s == null ? null : s.replace("'", "''");
	}

}
