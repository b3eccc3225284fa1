/*
 * Fills a database-route combo from a remote instance-list service, then, when the translate
 * toolbar item is clicked, turns the SQL in the code editor into the statements that will actually
 * run. The SQL is parsed, and the sharding config of its first table is checked against the chosen
 * route. On a match, the sharding engine expands it into one statement per shard; otherwise the
 * parsed SQL is shown unchanged as a single statement. Both steps run inside an XDB table-manager
 * context bound to the chosen route. Atomic holders carry the parsed statement and the route match
 * out of the parse step, and the result field and count label are written back to the form.
 */
package kd.bos.cbs.plugin.sharding.edit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.parser.SQLParser;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;

public class ShardingTranslateEditPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(ShardingTranslateEditPlugin.class);

    /**
     * Listens on the toolbar so that itemClick receives its items, including bar_translate.
     */
    public void registerListener(EventObject e) {
        this.addItemClickListeners(new String[]{"toolbarap"});
    }


    /**
     * Builds the route combo items; if the service returns an empty array, the combo keeps its
     * design-time items and no default is set.
     */
    public void afterCreateNewData(EventObject e) {

        Lang lang;
        lang = RequestContext.get().getLang();
        ComboEdit dbCombo = this.getControl("dbroute");
        ArrayList<ComboItem> dbComboItem = new ArrayList<>();
        JSONArray dbInstanceList = this.getDbInstanceList();
        if (dbInstanceList.size() > 0) {
            for (Object item : dbInstanceList) {
                JSONObject instance = (JSONObject) item;
                String bizAppNum = null;
                // Simplified and traditional Chinese sessions show the instance's name field,
                // other languages show its number; the stored value is the number in every case.
                if (Lang.zh_CN == lang || Lang.zh_TW == lang) {
                    bizAppNum = instance.getString("name");
                } else {
                    bizAppNum = instance.getString("number");
                }
                ComboItem comboItem = new ComboItem(new LocaleString(bizAppNum), (String) instance.get("number"));
                dbComboItem.add(comboItem);
            }
            dbCombo.setComboItems(dbComboItem);
            // Preselects the route whose number is sys once the items are in place.
            this.getModel().setValue("dbroute", "sys");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        if ("bar_translate".equals(itemKey)) {

            if (DB.isXDBEnable()) {
                CodeEdit sqlEditor = this.getControl("codeeditap");
                String sql = sqlEditor.getText();
                // Strips trailing semicolons and trims after each one, so "select 1 ; ;" becomes
                // "select 1 ;" and then "select 1"; trailing spaces after the last semicolon stop
                // the loop, so "select 1; " is left as it is.
                while (sql != null && sql.endsWith(";")) {
                    sql = sql.substring(0, sql.length() - 1).trim();
                }
                String dbRoute = (String) model.getValue("dbroute");
                // Clears the previous result and resets the count to 0 before translating, so a
                // failed parse leaves nothing stale on the form.
                model.setValue("result", null);
                Label label = this.getControl("count");
                label.setText(ResManager.loadKDString("%s条", "ShardingTranslateEditPlugin_1", "bos-cbs-plugin",
                        new Object[]{0}));
                // The lambda can only capture effectively final locals, so these holders pass the
                // parsed statement and the route match from the parse block to the branch that
                // builds the output.
                AtomicReference<StatementInfo> sqlStatementInfo=new AtomicReference<>();
                AtomicBoolean sameSchema=new AtomicBoolean(false);
                try {
                    String finalSql = sql;
                    DB.__setupExtContextForUsingXdbTableManager(DBRoute.of(dbRoute), false,
                            () -> {
                                try {
                                    StatementInfo statementInfo = SQLParser.parse1_stmtInfo(false, finalSql);
                                    sqlStatementInfo.set(statementInfo);
                                    List<TableInfo> tableInfos = statementInfo.getTableInfos();
                                    // Only the first table of the statement decides routing; a
                                    // statement with no tables throws here and falls into the
                                    // catch below, which shows the check-your-SQL message.
                                    TableInfo tableInfo = tableInfos.get(0);
                                    String tableName = tableInfo.getName();
                                    ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(tableName);
                                    if (config != null) {
                                        String routeKey = config.getOptions().getDbRouteKey();
                                        // sameSchema becomes true only when the table has a
                                        // sharding config whose db route key equals the selected
                                        // route; tables without a config take the single-statement
                                        // branch.
                                        if (dbRoute.equals(routeKey)) {
                                            sameSchema.set(true);
                                        }
                                    }
                                } catch (Exception e1) {
                                    view.showMessage(ResManager.loadKDString("请检查sql语句是否正确。", "ShardingTranslateEditPlugin_0", "bos-cbs-plugin",
                                            new Object[0]));
                                    return null;
                                }
                                if(sameSchema.get()) {
                                    try {
                                        // The engine returns one SQLInfo per physical target, and
                                        // its count is shown on the label.
                                        ShardingResult slice = ShardingEngineFactory.get().sharding(finalSql);
                                        SQLInfo[] sqlInfoArray = slice.getSQLInfos();
                                        int length = sqlInfoArray.length;
                                        label.setText(ResManager.loadKDString("%s条", "ShardingTranslateEditPlugin_1", "bos-cbs-plugin",
                                                new Object[]{length}));
                                        // Reserves 2056 characters per generated statement.
                                        StringBuilder result = new StringBuilder(2056 * sqlInfoArray.length);

                                        for (int i = 0; i < length; ++i) {
                                            // Tabs are dropped and newlines become spaces, so each
                                            // statement takes one line; two shards give
                                            // "s1;\ns2;", and zero statements give an empty result
                                            // with a count of 0.
                                            result.append(sqlInfoArray[i].getSql().replaceAll("\t", "").replaceAll("\n", " "));
                                            if (i == length - 1) {
                                                result.append(";");
                                            } else {
                                                result.append(";\n");
                                            }
                                        }
                                        model.setValue("result", result.toString());
                                    } catch (Exception e1) {
                                        view.showMessage(ResManager.loadKDString("暂不支持该sql:%s。", "ShardingTranslateEditPlugin_2", "bos-cbs-plugin",
                                                new Object[]{finalSql}));
                                    }
                                } else{
                                    // No route match: the count is 1 and the result is the SQL
                                    // text held by the parsed statement.
                                    label.setText(ResManager.loadKDString("%s条", "ShardingTranslateEditPlugin_1", "bos-cbs-plugin",
                                            new Object[]{1}));
                                    model.setValue("result", sqlStatementInfo.get().getSQLInfo().getSql());
                                }
                                return null;
                            }
                    );
                } catch (Exception e1) {
                }
            } else {
                // When XDB is disabled, nothing is parsed and the user is asked to enable
                // horizontal sharding first.
                view.showMessage(ResManager.loadKDString("请先开启水平分表配置。", "ShardingConfigEditPlugin_2", "bos-cbs-plugin",
                        new Object[0]));
            }
        }
    }

    /**
     * Posts the current account id as dataCenterId to GetDbInstanceListService under the
     * mc.server.url system property. The data array is returned only when errorcode is 100; a
     * blank host, a blank response, another code or an IOException (which is logged) gives an
     * empty array.
     */
    private JSONArray getDbInstanceList() {
        HashMap<String, String> header = new HashMap(16);
        header.put("Content-type", "application/json;charset=UTF-8");
        HashMap<String, Object> params = new HashMap(16);
        String accountId = RequestContext.get().getAccountId();
        params.put("dataCenterId", accountId);
        String host = System.getProperty("mc.server.url");
        JSONArray data = new JSONArray();
        if (StringUtils.isNotBlank(host)) {
            try {
                String param = JSONUtils.toString(params);
                String sHttpResponse = HttpClientUtils.postjson(host + "/kapi/app/mc/GetDbInstanceListService", header, param);
                if (StringUtils.isNotBlank(sHttpResponse)) {
                    JSONObject resp = JSONObject.parseObject(sHttpResponse);
                    if (resp.getInteger("errorcode").intValue() == 100) {
                        data = resp.getJSONArray("data");
                    }
                }
            } catch (IOException e) {
                logger.error("ShardingTranslateEditPlugin ERROR: ", e);
            }
        }
        return data;
    }

}
