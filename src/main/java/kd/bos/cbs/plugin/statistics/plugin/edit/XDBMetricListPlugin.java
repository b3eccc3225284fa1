/*
 * Runs the metric list page's toolbar operations: each operation first raises a confirm dialog,
 * and confirmCallBack carries out the action picked by the callback id. A confirmed group run
 * builds one statistics bill with an entry per bill number and a sub-entry per distinct SQL, saves
 * it and opens it. A confirmed delete writes logs and invokes dodelete, after which
 * afterDoOperation removes every metric row that shares a selected bill number. A confirmed clear
 * truncates the metric table.
 */
package kd.bos.cbs.plugin.statistics.plugin.edit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cbs.plugin.statistics.common.entity.MetricInfoEntity;
import kd.bos.cbs.plugin.statistics.service.MetricInfoEntityService;
import kd.bos.cbs.plugin.tools.OperateLogUtil;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class XDBMetricListPlugin extends AbstractListPlugin {


    @Override
    public void registerListener(EventObject e) {
        // Toolbar item clicks are registered, but the actions are keyed on operation keys in
        // beforeDoOperation.
        this.addItemClickListeners("_toolbar_");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String itemKey = source.getOperateKey();
        // Each branch only shows a prompt; the work waits for confirmCallBack, which matches on
        // the callback id given to the listener here.
        if ("bar_group".equals(itemKey)) {
            String confirmTip = ResManager.loadKDString("统计采集的所有指标信息，是否确认？", "XDBMetricListPlugin_0", "bos-cbs-plugin", new Object[0]);
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("statisticGroup");
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Save, confirmCallBackListener);
        } else if ("bar_delete".equals(itemKey)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With no rows selected, no prompt is shown, so no delete can be confirmed.
            if (selectedRows.isEmpty()){
                return;
            }
            String confirmTip = ResManager.loadKDString("删除所选表单的所有统计信息，是否确认？", "XDBMetricListPlugin_1", "bos-cbs-plugin", new Object[0]);
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("deleteBillStatistic");
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBackListener);
        } else if ("bar_clear".equals(itemKey)) {
            String confirmTip = ResManager.loadKDString("清除所有指标信息，是否确认？", "XDBMetricListPlugin_2", "bos-cbs-plugin", new Object[0]);
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("clearBillStatistic");
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBackListener);
        } else if ("bar_view".equals(itemKey)) {
            // Viewing needs no confirmation and opens the statistics list in a new main tab.
            ListShowParameter lsp = new ListShowParameter();
            lsp.setBillFormId("bos_cbs_shard_metric_stat");
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(lsp);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes answer acts, and the callback id set in beforeDoOperation chooses the action.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            if (messageBoxClosedEvent.getCallBackId().equals("statisticGroup")) {
                ORM orm = ORM.create();
                DynamicObject statDyObj = orm.newDynamicObject("bos_cbs_shard_metric_stat");
                // The id is generated first and its creation time read back from it, so the
                // number, createtime and id agree; the number takes the form
                // GS-yyyyMMdd-HHmmssSSS, to the millisecond.
                long id = DB.genGlobalLongId();
                Date date = ID.getCreateTime(id);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmssSSS");
                String number = "GS-" + sdf.format(date);
                statDyObj.set("id", id);
                statDyObj.set("number", number);
                statDyObj.set("createtime", date);
                DynamicObjectCollection entryEntityCol = statDyObj.getDynamicObjectCollection("entryentity");
                List<String> billNumbers = MetricInfoEntityService.get().queryDistinctMetricBillNumber();
                // With no bill numbers the tip is shown and nothing is saved, so no empty
                // statistics bill is stored.
                if (billNumbers.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有指标信息，不用统计。", "XDBMetricListPlugin_3", "bos-cbs-plugin", new Object[0]));
                    return;
                }
                for (String billNumber : billNumbers) {
                    DynamicObject entryEntity = orm.newDynamicObject("bos_cbs_shard_metric_stat.entryentity");
                    entryEntity.set("billnumber", billNumber);
                    DynamicObjectCollection subEntryEntityCol = entryEntity.getDynamicObjectCollection("subentryentity");
                    List<MetricInfoEntity> metricInfos = MetricInfoEntityService.get().queryMetricInfoByBillNumber(billNumber);
                    // A TreeSet ordered on SQL text keeps one metric per SQL, and null SQL counts
                    // as empty text. For example, metrics with SQL "b", "a", "b" give two
                    // sub-entries, "a" then "b", because the list follows the set's sort order.
                    ArrayList<MetricInfoEntity> collect = metricInfos.parallelStream().collect(
                            Collectors.collectingAndThen(
                                    Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(s -> {
                                                if (s.getSql() != null){
                                                    return s.getSql();
                                                }
                                                return "";
                                            }
                                    ))),
                                    ArrayList::new));
                    // 指标详情数据
                    for (MetricInfoEntity mie : collect) {
                        DynamicObject subEntryEntity = orm.newDynamicObject("bos_cbs_shard_metric_stat.entryentity.subentryentity");
                        subEntryEntity.set("flag", mie.getFlag());
                        subEntryEntity.set("sql", mie.getSql());
                        subEntryEntity.set("stack", mie.getStack());
                        subEntryEntityCol.add(subEntryEntity);
                    }
                    entryEntityCol.add(entryEntity);
                }
                // One save writes the header, entries and sub-entries together; the same id then
                // opens the saved bill read-only.
                SaveServiceHelper.save(new DynamicObject[] {statDyObj});
                BillShowParameter fsp = new BillShowParameter();
                fsp.setFormId("bos_cbs_shard_metric_stat");
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                fsp.setStatus(OperationStatus.VIEW);
                fsp.setPkId(id);
                this.getView().showForm(fsp);
            }else if (messageBoxClosedEvent.getCallBackId().equals("deleteBillStatistic")) {
                // opDesc carries a %s that recordLog fills with each selected row's bill number.
                // The logs are written before dodelete is invoked.
                String opName = ResManager.loadKDString("删除分片采集指标", "XDBMetricListPlugin_8", "bos-cbs-plugin", new Object[0]);
                String opDesc = ResManager.loadKDString("表单编码%s，删除分片指标采集成功", "XDBMetricListPlugin_9", "bos-cbs-plugin", new Object[0]);
                recordLog(opName, opDesc);
                this.getView().invokeOperation("dodelete");
            }else if (messageBoxClosedEvent.getCallBackId().equals("clearBillStatistic")) {
                clearListData();
            }
        }
    }

    /**
     * @param opName
     *            操作名称
     * @param opDesc
     *            操作描述
     */
    public void recordLog(String opName, String opDesc) {
        // Each selected row's primary key is used to look up its bill number for the message, so
        // one log entry is written per row; two selected rows give two entries.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        for (ListSelectedRow selectedRow : selectedRows) {
            QFilter filter = new QFilter("id", "=", selectedRow.getPrimaryKeyValue());
            String operand = (String) QueryServiceHelper.queryOne("bos_cbs_shard_metric", "billnumber", new QFilter[] {
                    filter}).get("billnumber");
            String opDescFormat = String.format(opDesc, operand);
            OperateLogUtil.insertSimpleOperateLog(this.getView(), "bos_cbs_shard_metric", opName, opDescFormat, RequestContext.get().getOrgId());
        }
    }

    private void clearListData() {
        // Truncation empties the whole metric table on the basedata route, whatever is selected.
        // The log is written after it and a refresh shows the emptied list.
        String sql = "truncate table t_cbs_shard_metric ";
        DB.execute(DBRoute.basedata, sql);
        String opName = ResManager.loadKDString("清除分片指标采集数据", "XDBMetricListPlugin_6", "bos-cbs-plugin", new Object[0]);
        String opDesc = ResManager.loadKDString("清除分片指标采集数据成功", "XDBMetricListPlugin_7", "bos-cbs-plugin", new Object[0]);
        OperateLogUtil.insertSimpleOperateLog(this.getView(), "bos_cbs_shard_metric", opName, opDesc, RequestContext.get().getOrgId());
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs ae) {
        super.afterDoOperation(ae);
        String operateKey = ae.getOperateKey();
        // Runs once dodelete has finished. The bill numbers of the selected grid rows are gathered
        // into a set, so two selected rows of the same bill log once.
        if ("dodelete".equals(operateKey)) {
            BillList billList = this.getControl("billlistap");
            Set<String> billNoSet = new HashSet<>();
            DynamicObjectCollection collection = billList.getSelectedGridDatas(billList.getListFields()).getCollection();
            for (DynamicObject dyo : collection) {
                String billNumber = dyo.getString("billnumber");
                billNoSet.add(billNumber);
            }
            // An empty set means nothing was selected, so no log, delete or refresh happens.
            if (!billNoSet.isEmpty()) {
                billNoSet.forEach(item -> {
                    String opName = ResManager.loadKDString("删除", "XDBMetricListPlugin_4", "bos-cbs-plugin", new Object[0]);
                    String opDesc = String.format(ResManager.loadKDString("编号%s，删除成功", "XDBMetricListPlugin_5", "bos-cbs-plugin", new Object[0]), item);
                    OperateLogUtil.insertSimpleOperateLog(this.getView(), "bos_cbs_shard_metric", opName, opDesc, RequestContext.get().getOrgId());
                });
                QFilter qf = new QFilter("billnumber", "in", billNoSet); // 过滤条件
                // The filter matches by bill number, so every metric row of those bills is
                // removed, not just the selected rows.
                BusinessDataWriter.delete("bos_cbs_shard_metric", qf.toArray());
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Builds a filter that passes only the first element seen for each key. Its concurrent map
     * lives inside the returned predicate, so each call starts with no keys seen, and one
     * predicate can serve a parallel stream.
     */
    private <T> Predicate<T> distinct(Function<? super T, ?> key) {
        Map<Object, Boolean> map = new ConcurrentHashMap<>();
        return t -> map.putIfAbsent(key.apply(t), Boolean.TRUE) == null;
    }

}
