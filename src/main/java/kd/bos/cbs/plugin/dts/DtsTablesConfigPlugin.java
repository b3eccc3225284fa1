/*
 * Form plugin for editing which related tables, and the field each one joins on, belong to an
 * entity's sync configuration. On a new record, choosing an entity either rejects it because a
 * saved configuration already exists or fills the grid with that entity's default rows, marked
 * type "1". Before save, the grid is checked for blank cells, repeated table names and tables
 * missing from the entity's own database. If the hand-entered (type "0") rows differ from the
 * stored ones, the user is asked to confirm. The confirm callback re-runs save with a variable
 * that skips the prompt, then refreshes the caches and resyncs to every target route.
 */
package kd.bos.cbs.plugin.dts;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bdsync.BDSync;
import kd.bos.bdsync.BDSyncImpl;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.DataCacheReader;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;
import kd.bos.orm.datasync.agent.RelationTablesCache;
import kd.bos.orm.datasync.agent.TableInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DtsTablesConfigPlugin extends AbstractFormPlugin {
    private static final String ENTITY = "dts_tables_config";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String SAVE_BTN = "save";
    private static final String DELETE_ENTRY = "deleteentry";
    private static final String NEW_ENTRY = "newentry";
    private static final String ENTITY_NUMBER_FIELD = "entitynumber";
    private static final String CONFIG_TYPE_FIELD = "configtype";
    private static final String RELATION_TABLE = "relationtable";
    private static final String RELATION_FIELD = "relationfield";
    /**
     * "1" tags rows filled from the entity's defaults and "0" tags hand-entered rows. The same
     * values are matched against FCONFIGTYPE in SQL and against the grid's type column.
     */
    private static final String DEFAULT_CONFIG_TYPE = "1";
    private static final String MANUAL_CONFIG_TYPE = "0";
    /**
     * Serves both as the confirm dialog's callback id and as the variable set on the re-invoked
     * save. The variable's presence tells beforeDoOperation not to prompt again.
     */
    private static final String CONFIRM_ID = "RESYNC_CONFIRM";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView formView = this.getView();
        OperationStatus operationStatus = getView().getFormShowParameter().getStatus();
        if (operationStatus.equals(OperationStatus.EDIT)) {
            formView.setEnable(false, ENTITY_NUMBER_FIELD);
        }

        if (operationStatus.equals(OperationStatus.VIEW)) {
            formView.setVisible(false, DELETE_ENTRY, NEW_ENTRY, SAVE_BTN);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        OperationStatus operationStatus = getView().getFormShowParameter().getStatus();
        String propertyName = e.getProperty().getName();
        IFormView formView = this.getView();
        IDataModel model = this.getModel();
        if (operationStatus.equals(OperationStatus.ADDNEW) && ENTITY_NUMBER_FIELD.equals(propertyName)) {
            Object value = model.getValue(ENTITY_NUMBER_FIELD);
            if (value != null) {
                String entityNumber = ((DynamicObject) value).getString("id");
                // A duplicate disables save and empties the grid. The other branch re-enables
                // save, because an earlier duplicate choice may have left it disabled.
                if (isDuplicateDefaultEntity(entityNumber)) {
                    formView.showErrorNotification(ResManager.loadKDString("该实体配置已存在。", "DtsTablesConfigPlugin_0", "bos-cbs-plugin"));
                    formView.setEnable(false, SAVE_BTN);
                    clearDefaultConfig(entityNumber);
                } else {
                    // 先清空表格，再填充所选实体的默认配置
                    clearDefaultConfig(entityNumber);
                    setDefaultConfig(entityNumber);
                    formView.setEnable(true, SAVE_BTN);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel dataModel = this.getModel();
        IFormView formView = this.getView();
        FormOperate formOperate = (FormOperate) args.getSource();
        Map<String, String> variables = formOperate.getOption().getVariables();
        String operateKey = formOperate.getOperateKey();
        Object entity = dataModel.getValue(ENTITY_NUMBER_FIELD);

        if (entity == null) {
            formView.showTipNotification(ResManager.loadKDString("请选择一个实体。", "DtsTablesConfigPlugin_7", "bos-cbs-plugin"));
            args.setCancel(true);
            return;
        }

        DynamicObject entityObject = (DynamicObject) entity;
        String entityNumber = (String) entityObject.get("id");
        // 获取实体对应的路由
        String routeKey = DataCacheReader.get().getDataEntityType((String) entityObject.get("id")).getDBRouteKey();
        // 从数据库获取人工配置列表
        List<TableInfo> manualTableInfosInDB = getTableInfoFromDB(entityNumber);
        // 从UI界面获取人工配置列表
        List<TableInfo> manualTableInfosInUI = getTableInfoFromUI(dataModel, false);
        // 从UI界面获取所有配置列表
        List<TableInfo> tableInfosInUI = getTableInfoFromUI(dataModel, true);

        // Checks run in a fixed order: blanks, then duplicates, then missing tables. Missing
        // tables are looked up first but reported only once the first two checks pass. For
        // example, rows (A,x),(A,y) stop at the duplicate error.
        if (operateKey.equals(SAVE_BTN)) {
            ArrayList<String> notExistTables = tablesNotExist(tableInfosInUI, routeKey);
            if (!isComplete(tableInfosInUI)) {
                formView.showErrorNotification(ResManager.loadKDString("关联表和关联字段不能为空。",
                    "DtsTablesConfigPlugin_1", "bos-cbs-plugin"));
                args.setCancel(true);
                return;
            }

            if (hasDupliacteTable(tableInfosInUI)) {
                formView.showErrorNotification(ResManager.loadKDString("关联表存在重复。",
                    "DtsTablesConfigPlugin_2", "bos-cbs-plugin"));
                args.setCancel(true);
                return;
            }

            if (!notExistTables.isEmpty()) {
                formView.showErrorNotification(
                    String.format(ResManager.loadKDString("%s关联表不存在。", "DtsTablesConfigPlugin_3", "bos-cbs-plugin"),
                        notExistTables.toString()));
                args.setCancel(true);
            } else if (variables.get(CONFIRM_ID) == null
                && isDifferent(manualTableInfosInDB, manualTableInfosInUI)) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_ID, this);
                formView.showConfirm(
                    ResManager.loadKDString("关联表配置发生变化，是否重新同步数据？", "DtsTablesConfigPlugin_4", "bos-cbs-plugin"),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks);
                args.setCancel(true);
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        IDataModel dataModel = this.getModel();
        IFormView formView = this.getView();

        DynamicObject entityObject = (DynamicObject) dataModel.getValue(ENTITY_NUMBER_FIELD);
        String entityNumber = (String) entityObject.get("id");
        // The target routes are the FTARGETROUTE values of every sync-config row for this entity.
        ArrayList<String> targetRouteList = getTargetRouteConfig(entityNumber);
        if (messageBoxClosedEvent.getCallBackId().equals(CONFIRM_ID)
            && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(CONFIRM_ID, "true");
            if (!getView().invokeOperation(SAVE_BTN, operateOption).isSuccess()) {
                return;
            }
            // The resync runs after the save, so the reloaded relation-table cache holds the newly
            // edited rows.
            reBDSync(entityNumber, targetRouteList);
            formView.showSuccessNotification(
                ResManager.loadKDString("重新同步数据完成。", "DtsTablesConfigPlugin_5", "bos-cbs-plugin"));
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        IFormView formView = this.getView();
        IDataModel dataModel = this.getModel();
        DynamicObject entityObject = (DynamicObject) dataModel.getValue(ENTITY_NUMBER_FIELD);
        String routeKey = DataCacheReader.get().getDataEntityType((String) entityObject.get("id"))
            .getDBRouteKey();
        Set<TableInfo> tableInfos = DataSyncConfigCache.get()
            .getDefaultTableInfosForPlugin((String) entityObject.get("id"));
        for (int rowIndex : e.getRowIndexs()) {
            String configType = (String) dataModel.getValue(CONFIG_TYPE_FIELD, rowIndex);
            String table = (String) dataModel.getValue(RELATION_TABLE, rowIndex);
            // 判断该表是否属于实体的默认配置
            boolean tableBelongToEntity = false;
            // 默认配置为空时不拦截删除
            if (tableInfos != null && !tableInfos.isEmpty()) {
                for (TableInfo tableInfo : tableInfos) {
                    // Matching is by table name alone; the relation field is not compared.
                    if (tableInfo.getTableName().equals(table)) {
                        tableBelongToEntity = true;
                    }
                }
            }
            if (configType.equals(DEFAULT_CONFIG_TYPE) && isExistTable(routeKey, table)
                && tableBelongToEntity) {
                formView.showErrorNotification(
                    ResManager.loadKDString("默认配置项不能删除。", "DtsTablesConfigPlugin_6", "bos-cbs-plugin"));
                e.setCancel(true);
                return;
            }
        }
    }

    /**
     * 设置默认配置
     */
    private void setDefaultConfig(String entityNumber) {
        // Each default TableInfo becomes one row of table, field and "1", in the order given by
        // addField. The rows are created in one batch between beginInit and endInit, and
        // updateView then redraws the grid.
        Set<TableInfo> tableInfos = DataSyncConfigCache.get().getDefaultTableInfosForPlugin(entityNumber);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();

        TableValueSetter setter = new TableValueSetter();
        setter.addField(RELATION_TABLE);
        setter.addField(RELATION_FIELD);
        setter.addField(CONFIG_TYPE_FIELD);
        // 填充默认配置
        for (TableInfo tableInfo : tableInfos) {
            setter.addRow(new Object[] {tableInfo.getTableName(), tableInfo.getRelationField(),
                DEFAULT_CONFIG_TYPE});
        }
        model.batchCreateNewEntryRow(ENTRY_ENTITY, setter);
        model.endInit();
        getView().updateView(ENTRY_ENTITY);
    }

    /**
     * 清除默认配置
     */
    private void clearDefaultConfig(String entityNumber) {
        // Removes every row, default and hand-entered alike, by passing indexes 0 to count-1. For
        // example, three rows gives [0,1,2]. An empty grid is left as is.
        IDataModel model = this.getModel();
        int count = model.getEntryRowCount(ENTRY_ENTITY);
        if (count > 0) {
            int[] deleteIndex = new int[count];
            for (int i = 0; i < count; i++) {
                deleteIndex[i] = i;
            }
            model.deleteEntryRows(ENTRY_ENTITY, deleteIndex);
        }
    }

    /**
     * 判断该实体配置是否已存在
     */
    private boolean isDuplicateDefaultEntity(String entityNumber) {
        // Returns true when any saved dts_tables_config record already has this entity number;
        // queryOne yields null when none does.
        QFilter entityNumberFilter = new QFilter(ENTITY_NUMBER_FIELD, "=", entityNumber);
        DynamicObject result =
            QueryServiceHelper.queryOne(ENTITY, ENTITY_NUMBER_FIELD, new QFilter[] {entityNumberFilter});
        return result != null;
    }

    /**
     * 获取实体对应的目标路由
     */
    private ArrayList<String> getTargetRouteConfig(String entityNumber) {
        // Reads from the basedata route. With no sync-config rows the list is empty, and reBDSync
        // then resyncs nothing.
        String selectSql = "SELECT FENTITYNUMBER,FTARGETROUTE FROM T_CBS_BDSYNCCONFIG WHERE FENTITYNUMBER=?";
        ArrayList<String> targetRouteList = new ArrayList<>();
        DB.query(DBRoute.basedata, selectSql, new Object[] {entityNumber}, resultSet -> {
            while (resultSet.next()) {
                targetRouteList.add(resultSet.getString("FTARGETROUTE"));
            }
            return null;
        });
        return targetRouteList;
    }

    /**
     * 重新同步数据到目标库
     */
    private void reBDSync(String entityNumber, ArrayList<String> targetRouteList) {
        // The relation-table config is reloaded and DataSyncConfigCache is cleared before any
        // resync, so each reSync reads the configuration just saved. Routes are resynced in list
        // order.
        DataSyncConfigCache dscc = DataSyncConfigCache.get();
        // 刷新缓存
        RelationTablesCache.get().reloadRelationTableConfig(entityNumber);
        dscc.removeCache();
        BDSync bdSync = new BDSyncImpl();
        for (String targetRoute : targetRouteList) {
            bdSync.reSync(entityNumber, DBRoute.of(targetRoute));
        }
    }

    /**
     * 获取数据库中人工配置的信息
     *
     * @param entityNumber 实体编码
     * @return TableInfo列表
     */
    private List<TableInfo> getTableInfoFromDB(String entityNumber) {
        // Joins header and entry on FID and keeps only type "0" rows for this entity. This is the
        // stored counterpart of getTableInfoFromUI(dataModel, false).
        ArrayList<TableInfo> tableInfos = new ArrayList<>();
        String selectSql =
            "SELECT FRELATIONTABLE,FRELATIONFIELD FROM T_DTS_TABLE_CONFIG JOIN T_DTS_TABLE_CONFIG_ENTRY ON T_DTS_TABLE_CONFIG.FID = T_DTS_TABLE_CONFIG_ENTRY.FID WHERE T_DTS_TABLE_CONFIG_ENTRY.FCONFIGTYPE=? AND T_DTS_TABLE_CONFIG.FENTITYNUMBER=?";
        DB.query(DBRoute.basedata, selectSql, new Object[] {MANUAL_CONFIG_TYPE, entityNumber}, resultSet -> {
            while (resultSet.next()) {
                tableInfos.add(
                    new TableInfo(resultSet.getString("FRELATIONTABLE"), resultSet.getString("FRELATIONFIELD")));
            }
            return null;
        });
        return tableInfos;
    }

    /**
     * 从表单的表格控件中获取信息
     *
     * @param dataModel 当前表单的模型数据
     * @param isAll     是否获取所有配置，否则只获取人工配置的信息
     * @return TableInfo列表
     */
    private List<TableInfo> getTableInfoFromUI(IDataModel dataModel, boolean isAll) {
        // With isAll set, every row is returned regardless of type. Otherwise only rows whose type
        // equals "0" are kept, as (table, field) pairs in grid order.
        DynamicObjectCollection dynamicObjectCollection =
            dataModel.getEntryEntity(ENTRY_ENTITY);
        ArrayList<TableInfo> tableInfos = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (isAll) {
                tableInfos.add(new TableInfo(dynamicObject.getString(RELATION_TABLE),
                    dynamicObject.getString(RELATION_FIELD)));
            } else {
                if (dynamicObject.getString(CONFIG_TYPE_FIELD).equals(MANUAL_CONFIG_TYPE)) {
                    tableInfos.add(new TableInfo(dynamicObject.getString(RELATION_TABLE),
                        dynamicObject.getString(RELATION_FIELD)));
                }
            }
        }
        return tableInfos;
    }

    /**
     * 判断新旧人工配置是否发生了改变
     *
     * @param oldTablesInfoList 旧人工配置信息列表
     * @param newTablesInfoList 新人工配置信息列表
     * @return 是否发生了改变
     */
    private boolean isDifferent(List<TableInfo> oldTablesInfoList, List<TableInfo> newTablesInfoList) {
        // A size mismatch returns true at once. Otherwise each old pair must appear in the new
        // list with the same table and field. For example, old [(A,x),(B,y)] against new
        // [(A,x),(B,z)] fails on (B,y), giving true.
        boolean isDifferent = false;
        if (oldTablesInfoList.size() != newTablesInfoList.size()) {
            return true;
        }

        for (TableInfo tableInfo : oldTablesInfoList) {
            if (!inTableInfoList(tableInfo, newTablesInfoList)) {
                isDifferent = true;
                break;
            }
        }
        return isDifferent;
    }

    /**
     * 是否存在tableInfo
     * @param tableInfo tableInfo
     * @param tableInfos tableInfos
     * @return 是否存在tableInfo
     */
    private boolean inTableInfoList(TableInfo tableInfo, List<TableInfo> tableInfos) {
        boolean flag = false;
        for (TableInfo temp : tableInfos) {
            if (tableInfo.getTableName().equals(temp.getTableName())
                && tableInfo.getRelationField().equals(temp.getRelationField())) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * 判断是否存在重复表
     * @param tableInfos 表列表
     * @return 是否存在重复表
     */
    private boolean hasDupliacteTable(List<TableInfo> tableInfos) {
        // Compares table names only, so (A,x) and (A,y) count as duplicates. Three rows collapsing
        // to two names gives 3 > 2, which is true.
        HashSet<String> set = new HashSet<>();
        for (TableInfo tableInfo : tableInfos) {
            set.add(tableInfo.getTableName());
        }
        return tableInfos.size() > set.size();
    }

    /**
     * 判断配置数据是否完整
     * @param tableInfos 表
     * @return 是否完整
     */
    private boolean isComplete(List<TableInfo> tableInfos) {
        // A row with an empty table name or an empty relation field makes the result false; the
        // loop checks every row without stopping early.
        boolean flag = true;
        for (TableInfo tableInfo : tableInfos) {
            if (tableInfo.getTableName().equals("") || tableInfo.getRelationField().equals("")) {
                    flag = false;
            }
        }
        return flag;
    }

    /**
     * 关联表是否存在
     * @param tablesInfoList 表list
     * @param routeKey 路由key
     * @return 不存在的表
     */
    private ArrayList<String> tablesNotExist(List<TableInfo> tablesInfoList, String routeKey) {
        // Missing names are returned in grid order and shown through the list's toString, as in
        // "[T1, T2]".
        ArrayList<String> result = new ArrayList<>();
        for (TableInfo tableInfo : tablesInfoList) {
            if (!isExistTable(routeKey, tableInfo.getTableName())) {
                result.add(tableInfo.getTableName());
            }
        }
        return result;
    }

    /**
     * 判断表是否存在
     * @param routeKey 路由key
     * @param table 表
     * @return 表是否存在
     */
    private boolean isExistTable(String routeKey, String table) {
        return DB.exitsTable(DBRoute.of(routeKey), table);
    }
}
