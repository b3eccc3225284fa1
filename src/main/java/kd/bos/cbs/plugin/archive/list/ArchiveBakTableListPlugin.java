/*
 * Lists the archive intermediate tables recorded for one archive task and lets the user drop
 * selected ones. beforeCreateListDataProvider loads the cross-info record for the "taskid" show
 * parameter and picks a DB route. It derives the map table from the entity alias, caches the route
 * key and table name in the page cache, and installs ShowBakTableListProvider to page rows from
 * that map table. Delete operations ask for confirmation. deleteBakTable then takes a distributed
 * lock, looks up each selected row's map name, drops the tables in parallel through
 * ArchiveDropBakTableCallable and reports one overall result.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.Future;

import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.thread.ArchiveDropBakTableCallable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 归档中间表列表，支持删除所选中间表
 */
public class ArchiveBakTableListPlugin extends AbstractListPlugin implements ArchiveConstant {

    private static Log logger = LogFactory.getLog("ArchiveBakTableListPlugin");

    /**
     * The %s is filled with the cached map table name; the row id is bound as the single
     * parameter.
     */
    private static final String queryMapNameSql = "select fmap_name from %s where fid = ?";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("_toolbar_");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        this.getModel();
        FormOperate form = (FormOperate)args.getSource();
        String operateKey = form.getOperateKey();
        // Both delete operation keys lead to the same confirmation, answered under the callback id
        // "deleteBakTable".
        if ("bar_delete".equals(operateKey) || "do_drop".equals(operateKey)) {
            BillList billList = getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // A null or empty selection shows an error and no confirmation dialog.
            if (selectedRows == null || selectedRows.size() == 0) {
                getView().showErrorNotification(ResManager.loadKDString("请选择要删除的中间表。","ArchiveBakTableListPlugin_5", "bos-cbs-plugin"));
                return;
            }
            String confirmTip = ResManager.loadKDString("删除所选中间表，是否确认？", "ArchiveBakTableListPlugin_0", "bos-cbs-plugin");
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("deleteBakTable");
            getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            if (messageBoxClosedEvent.getCallBackId().equals("deleteBakTable")) {
                deleteBakTable();
            }
        }
    }

    private void deleteBakTable() {
        // The lock name is fixed, so only one holder at a time across all users can run a drop;
        // try-with-resources releases it when the method ends. When tryLock returns false, the
        // else branch tells the user a delete is already running.
        try (DLock dLock = DLock.create("archive-drop-bak-table")) {
            IFormView view = getView();
            if (dLock.tryLock()) {
                ThreadPool threadPool = ThreadPools.newCachedThreadPool("archive-drop-bak-table");
                IPageCache pageCache = getPageCache();
                // Both values are written by beforeCreateListDataProvider, so deletion depends on
                // the list provider having been set up first.
                String routeKey = pageCache.get("routeKey");
                String queryTable = pageCache.get("queryTable");
                DBRoute dbRoute = DBRoute.of(routeKey);
                BillList billList = this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                List<Future<Boolean>> results = new ArrayList<>(selectedRows.size());
                List<Long> ids = new ArrayList<>(selectedRows.size());
                // Primary keys are cast to Long; they are the fid values of the map table rows.
                selectedRows.forEach(row -> ids.add((Long)row.getPrimaryKeyValue()));
                ids.forEach(id -> {
                    // query map table name from the archive map table
                    String mapTableName = DB.query(dbRoute, String.format(queryMapNameSql, queryTable), new Object[] {
                        id
                    }, rs -> {
                        // Only the first row is used; no row yields null, and that id then gets no
                        // drop task.
                        if (rs.next()) {
                            return rs.getString(1);
                        }
                        return null;
                    });
                    // submit to the thread pool if a map table name was found
                    if (mapTableName != null) {
                        results.add(
                            threadPool.submit(ThreadLifeCycleManager.wrapCallable(new ArchiveDropBakTableCallable(dbRoute, queryTable, id, mapTableName))));
                    }
                });
                // The flag stays true only if every future returns true: for example, results
                // true, false, true leave it false. With no futures submitted, for instance when
                // no map name was found, it stays true and success is shown.
                boolean flag = true;
                for (Future<Boolean> result : results) {
                    try {
                        // get() blocks until each drop finishes, in submission order, so the reply
                        // to the user waits for all of them.
                        flag &= result.get();
                    } catch (Exception e) {
                        // A failed drop is reported with its message and marks the whole run
                        // failed, but the loop still waits on the remaining futures.
                        flag = false;
                        logger.error("Archive drop table fail:" + e.getMessage(),e);
                        view.showMessage(String.format(ResManager.loadKDString("删除失败, 错误信息：%s。", "ArchiveBakTableListPlugin_1", "bos-cbs-plugin"), e.getMessage()));
                    }
                }
                if (flag) {
                    view.showSuccessNotification(ResManager.loadKDString("删除成功。","ArchiveBakTableListPlugin_2", "bos-cbs-plugin"));
                    view.invokeOperation("refresh");
                } else {
                    view.showErrorNotification(ResManager.loadKDString("删除失败。","ArchiveBakTableListPlugin_3", "bos-cbs-plugin"));
                }
                if (threadPool != null) {
                    // The pool is closed only after every future has been awaited.
                    threadPool.close();
                }
            } else {
                view.showTipNotification(ResManager.loadKDString("已存在删除中间表操作，请等待后刷新。","ArchiveBakTableListPlugin_4", "bos-cbs-plugin"));
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
        Object taskId = getView().getFormShowParameter().getCustomParam("taskid");
        DynamicObject crossInfoDyo = BusinessDataServiceHelper.loadSingle("bos_cbs_archi_cross_info", "taskid,entitynumber,archiveroute,tasktype",
            new QFilter("taskid", "=", taskId).and("cleanstatus", "=", "0").toArray());
        // Without a matching record no provider is set, the default one stays in place, and
        // routeKey and queryTable are not written to the page cache.
        if (crossInfoDyo != null) {
            String entityNumber = crossInfoDyo.getString("entitynumber");
            IDataEntityType dataEntityType = ORMConfiguration.innerGetDataEntityType(entityNumber, null);
            DBRoute dbRoute;
            // ARCHIVE tasks read from the entity's own route. Other task types resolve the stored
            // archive route, using the entity's route when it is the current archive and the real
            // archive key otherwise.
            if (ArchiveTaskTypeEnum.ARCHIVE.getKey().equals(crossInfoDyo.getString("tasktype"))) {
                String dbRouteKey = dataEntityType.getDBRouteKey();
                dbRoute = DBRoute.of(dbRouteKey);
            } else {
                LogicArchiveRoute logicArchiveRoute = LogicArchiveRoute.of(crossInfoDyo.getString("archiveroute"));
                String realArchiveKey = logicArchiveRoute.getRealArchiveKey();
                dbRoute = logicArchiveRoute.isCurrentArchive() ? DBRoute.of(dataEntityType.getDBRouteKey()) : DBRoute.of(realArchiveKey);
            }
            String table = dataEntityType.getAlias();
            // The map table name is derived from the entity's table alias through ArchiveName.
            String queryTable = ArchiveName.of(table).getArchiveMapTable();
            getPageCache().put("routeKey", dbRoute.getRouteKey());
            getPageCache().put("queryTable", queryTable);
            // The task id is cast to Long and unboxed to long for the provider.
            beforeCreateListDataProviderArgs.setListDataProvider(new ShowBakTableListProvider(dbRoute, queryTable, (Long)taskId));
        }
    }

    /**
     * Serves list pages straight from the archive map table on the given route, limited to the
     * task's rows whose fcleanstatus is '0'.
     */
    static class ShowBakTableListProvider extends ListDataProvider {

        private DBRoute dbRoute;
        private String queryTable;
        private long taskId;

        public ShowBakTableListProvider(DBRoute dbRoute, String queryTable, long taskId) {
            this.dbRoute = dbRoute;
            this.queryTable = queryTable;
            this.taskId = taskId;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The temporary object exists only to supply the bos_cbs_archi_tbbak type for the
            // returned collection.
            DynamicObject temp = ORM.create().newDynamicObject("bos_cbs_archi_tbbak");
            DynamicObjectCollection collection = new DynamicObjectCollection(temp.getDynamicObjectType(), null);

            // The paging clause is built as "top <limit>,<start>"; for example, start 20 and limit
            // 10 give "select top 10,20 fid, ...".
            String sql = "select top " + limit + "," + start + " fid, ftaskid, ftable_name, fmap_name, fcleanstatus from " + queryTable + " where ftaskid = ?"
                + " and fcleanstatus = '0'";
            DB.query(dbRoute, sql, new Object[] {
                this.taskId
            }, rs -> {
                // Columns are copied by position into the bos_cbs_archi_tbbak fields, so the
                // select list order must match these indexes.
                while (rs.next()) {
                    DynamicObject dynamicObject = collection.addNew();
                    dynamicObject.set("id", rs.getObject(1));
                    dynamicObject.set("taskid", rs.getObject(2));
                    dynamicObject.set("table_name", rs.getObject(3));
                    dynamicObject.set("map_name", rs.getObject(4));
                    dynamicObject.set("cleanstatus", rs.getObject(5));
                }
                return null;
            });
            return collection;
        }

        @Override
        public int getRealCount() {
            // Uses the same filter as getData so that the total count matches the paged rows; it
            // returns 0 when the query yields no row.
            String sql = "select count(1) from " + queryTable + " where ftaskid = ? and fcleanstatus = '0'";
            return DB.query(dbRoute, sql, new Object[] {
                this.taskId
            }, rs -> {
                if (rs.next()) {
                    return rs.getInt(1);
                }
                return 0;
            });
        }
    }
}
