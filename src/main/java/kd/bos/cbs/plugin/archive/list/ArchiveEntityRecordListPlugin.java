/*
 * Serves the list of archive entity records and checks the "CBS_ARCHIVE" license group before the
 * form opens. A click on the archive count opens a reverse-archive form, and a click on the entity
 * name opens that entity's own list. The column_sync operation adds to each archive table the
 * columns that exist in its source table but are missing from it. It starts with the entity's main
 * table, then recurses through entry tables except link entries, and also checks multi-basedata
 * tables. It collects the added column names across all tables and shows them in one success
 * notification.
 */
package kd.bos.cbs.plugin.archive.list;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.archive.config.AccountEnable;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.tools.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.xdb.tablemanager.meta.Column;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveEntityRecordListPlugin extends AbstractListPlugin implements ArchiveConstant {

    private static Logger log = LoggerFactory.getLogger(ArchiveEntityRecordListPlugin.class);

    /**
     * Resolved by name in the static block; travesalAndSyncColumn uses it to skip link entry
     * tables during column sync.
     */
    private static Class<?> linkEntryType;

    /**
     * Resolved by name in the static block; travesalAndSyncColumn uses it to find multi-basedata
     * properties whose item tables are checked but not recursed into.
     */
    private static Class<?> mulBasedataPropType;

    static {
        // A missing class is only logged, so class initialization still completes and the field
        // stays null.
        try {
            linkEntryType = Class.forName("kd.bos.entity.LinkEntryType");
            mulBasedataPropType = Class.forName("kd.bos.entity.property.MulBasedataProp");
        } catch (ClassNotFoundException e) {
            log.error("class forname error: " + e.getMessage(), e);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseUtils.checkPerformGroup(e, "CBS_ARCHIVE");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }


    /**
     * Handles two hyperlink fields. Both use the selected row's primary key to read entitynumber
     * and archiveroute from bos_cbs_archi_entity.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs hyperLinkClickArgs) {
        String fieldName = hyperLinkClickArgs.getFieldName();
        BillList billList = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        if ("archivecount".equals(fieldName)) {
            // Opening the archive data view is refused while archiving is disabled; the click is
            // cancelled and nothing opens.
            if(!AccountEnable.isEnable()) {
                getView().showTipNotification(ResManager.loadKDString("归档功能未启用。", "ArchiveDataBaseTreeListPlugin_6",
                        "bos-cbs-plugin", new Object[0]));
                hyperLinkClickArgs.setCancel(true);
                return;
            }
			if (Objects.nonNull(currentSelectedRowInfo)) {
				Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
				DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_cbs_archi_entity",
						"entitynumber,archiveroute", new QFilter("id", "=", primaryKeyValue).toArray());
				String entityNumber = dynamicObject.getString("entitynumber");
				String archiveRoute = dynamicObject.getString("archiveroute");
				// The entity metadata supplies the tab caption and the source DB route key passed
				// to the reverse form.
				MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);

				FormShowParameter fps = new FormShowParameter();
				fps.setFormId("bos_cbs_archi_reverse");
				fps.setCaption(dataEntityType.getDisplayName().toString());
				fps.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				// The reverse form receives four values: the record id, the entity number, the
				// entity's own DB route key and the stored archive route string.
				Map<String, Object> customParams = fps.getCustomParams();
				customParams.put("id", primaryKeyValue);
				customParams.put("entityNumber", entityNumber);
				customParams.put("route", dataEntityType.getDBRouteKey());
				customParams.put("archiveRoute", archiveRoute);
				getView().showForm(fps);
			}
        }else if ("entitynumber_name".equals(fieldName)) {
            // Opens the archived entity's standard list in a new main tab, using the entity number
            // as the bill form id.
            if (Objects.nonNull(currentSelectedRowInfo)) {
                Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_cbs_archi_entity",
                        "entitynumber,archiveroute", new QFilter("id", "=", primaryKeyValue).toArray());
                String entityNumber = dynamicObject.getString("entitynumber");
                ListShowParameter lsp = new ListShowParameter();
                lsp.setBillFormId(entityNumber);
                lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(lsp);
            }
        }
        // Cancelled for every field, including unhandled ones, so the list's default hyperlink
        // handling never runs.
        hyperLinkClickArgs.setCancel(true);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate op = (FormOperate) args.getSource();
        String operateKey = op.getOperateKey();
        BillList billList = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
		// Column sync needs archiving enabled; otherwise the operation is cancelled before any
		// database access.
		if ("column_sync".equals(operateKey) && !AccountEnable.isEnable()) {
			getView().showTipNotification(ResManager.loadKDString("归档功能未启用。", "ArchiveDataBaseTreeListPlugin_6", "bos-cbs-plugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		if ("column_sync".equals(operateKey) && Objects.nonNull(currentSelectedRowInfo)) {
            Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_cbs_archi_entity",
                    "entitynumber,archiveroute,database_type", new QFilter("id", "=", primaryKeyValue).toArray());
            String dataBaseType = dynamicObject.getString("database_type");
            // An empty or non-"db" archive type only shows a tip and returns, so the operation is
            // not cancelled and super.beforeDoOperation is not reached.
            if (StringUtils.isEmpty(dataBaseType)) {
                getView().showTipNotification(ResManager.loadKDString("归档库类型为空，不能更新字段结构。", "ArchiveConfigEditPlugin_28",
                        "bos-cbs-plugin", new Object[0]));
                return;
            }else if (!"db".equals(dataBaseType)) {
                getView().showTipNotification(ResManager.loadKDString("不支持对非数据库类型的表进行更新。", "ArchiveConfigEditPlugin_29",
                        "bos-cbs-plugin", new Object[0]));
                return;
            }
            String entityNumber = dynamicObject.getString("entitynumber");
            IDataEntityType dt = ORM.create().getDataEntityType(entityNumber);
            DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
            String archiveRouteStr = dynamicObject.getString("archiveroute");
            // The stored route string is parsed into a table-name suffix and a real archive key.
            // When isCurrentArchive is true, archive tables sit in the same database as the source
            // tables; otherwise they are reached through the real archive key's route.
            LogicArchiveRoute logicArchiveRoute = LogicArchiveRoute.of(archiveRouteStr);
            String logicSuffix = logicArchiveRoute.getLogicSuffix();
            String realArchiveKey = logicArchiveRoute.getRealArchiveKey();
            DBRoute archiveRoute = logicArchiveRoute.isCurrentArchive() ? dbRoute
                    : DBRoute.of(realArchiveKey);

            // Shared by every checkCloumnSame call, so it holds the column names added across the
            // main table and all child tables.
            List<String> updatedFields = new ArrayList<>();
            StringBuilder checkResult = new StringBuilder(ResManager.loadKDString("字段更新成功。", "ArchiveConfigEditPlugin_30",
                    "bos-cbs-plugin", new Object[0]));
            try {
                // The main table is synced first, then the entry and multi-basedata tables found
                // by the recursive walk.
                checkCloumnSame(dt, logicSuffix, dbRoute, archiveRoute, updatedFields);
                travesalAndSyncColumn(dt, dbRoute, archiveRoute, logicSuffix, updatedFields);
                if (!updatedFields.isEmpty()) {
                    String updatedFieldDetailMsg = ResManager.loadKDString("更新的字段：", "ArchiveConfigEditPlugin_31",
                            "bos-cbs-plugin", new Object[0]);
                    // For example, if columns fa and fb were added, the success text is followed
                    // by the label and ["fa","fb"].
                    checkResult.append(String.format("%s %s", updatedFieldDetailMsg, JSONUtils.toString(updatedFields)));
                }
            } catch (SQLException | IOException e) {
                log.error("update field failed: " + e.getMessage(), e);
                getView().showErrMessage(ResManager.loadKDString("更新字段失败，column_sync error。",
                        "ArchiveConfigEditPlugin_32", "bos-cbs-plugin", new Object[0]), e.getMessage());
                return;
            }
            getView().showSuccessNotification(checkResult.toString());
        }
        super.beforeDoOperation(args);
    }

    /**
     * Walks the properties of dt depth-first. Each entry type with a non-blank table alias that is
     * not a link entry is synced and then walked in turn, so entries nested inside entries are
     * reached.
     */
    private void travesalAndSyncColumn(IDataEntityType dt, DBRoute dbRoute, DBRoute archiveRoute, String logicSuffix, List<String> updatedFields) throws SQLException, IOException {
        DataEntityPropertyCollection dps = dt.getProperties();
        for (int i = 0, n = dps.size(); i < n; i++) {
            IDataEntityProperty dp = dps.get(i);
            if (dp instanceof ICollectionProperty) {
                IDataEntityType itemDT = ((ICollectionProperty) dp).getItemType();
                if (IEntryType.class.isAssignableFrom(itemDT.getClass()))
                    if (itemDT.getAlias() != null && itemDT.getAlias().trim().length() > 0) {
                        Class<?> cls = itemDT.getClass();
                        if (!linkEntryType.isAssignableFrom(cls)) {
                            String oriTableName = itemDT.getAlias();
                            String logicTableName = oriTableName + logicSuffix;
                            checkCloumnSame(itemDT, logicSuffix, dbRoute, archiveRoute, updatedFields);
                            travesalAndSyncColumn(itemDT, dbRoute, archiveRoute, logicSuffix, updatedFields);
                        }
                    }
                // The item table of a multi-basedata property is synced but not recursed into.
                if (mulBasedataPropType.isAssignableFrom(dp.getClass()))
                    if (itemDT.getAlias() != null && itemDT.getAlias().trim().length() > 0)
                        checkCloumnSame(itemDT, logicSuffix, dbRoute, archiveRoute, updatedFields);
            }
        }
    }

    /**
     * The archive table name is the source alias plus the suffix; for example, alias t_bill with
     * suffix _a gives t_bill_a. If that table is absent from the archive route, nothing is changed
     * or recorded.
     */
    private void checkCloumnSame(IDataEntityType dt, String logicSuffix, DBRoute route, DBRoute archiveRoute,
                                 List<String> updatedField) throws SQLException, IOException {
        String oriTable = dt.getAlias();
        String logicTable = oriTable + logicSuffix;
        boolean logicTableExist = TableManager.get().existTable(archiveRoute, logicTable);
        if (!logicTableExist)
            return;
        List<Column> oriColumns = TableManager.get().getColumns(route, oriTable);
        List<Column> archiColumns = TableManager.get().getColumns(archiveRoute, logicTable);
        // Compares the source columns with the archive columns to find those missing from the
        // archive table; only these are added, and existing archive columns are never changed or
        // dropped.
        List<Column> lackerColumn = TableManager.get().findLackedColumn(oriColumns, archiColumns);
        if (lackerColumn.size() > 0)
            for (Column column : lackerColumn)
                TableManager.get().addColumn(archiveRoute, logicTable, column);
        // Names are recorded only after every add has succeeded, so a failing addColumn leaves
        // this table's columns out of the list.
        lackerColumn.forEach(item -> updatedField.add(item.getColumnName()));
    }

}
