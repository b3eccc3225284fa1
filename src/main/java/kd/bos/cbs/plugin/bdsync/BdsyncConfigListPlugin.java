/*
 * Manages the list of base-data sync configuration records stored in entity cbs_bdsync_config,
 * where each row names an entity number, a target database route and an enabled flag. Every helper
 * looks up one field of the row again by its primary key, and every action works only when exactly
 * one row is selected, so the list is forced to single selection before it opens. Resync, check,
 * enable and disable run inside beforeDoOperation. For delete, the row's entity number and route
 * are captured into pendingDeleteRowData before the platform deletes the row, and afterDoOperation
 * uses them once the delete succeeds. Clicking the status column looks up the live sync status
 * through BDSync.
 */
package kd.bos.cbs.plugin.bdsync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bdsync.BDSync;
import kd.bos.bdsync.BDSyncCheckMsg;
import kd.bos.bdsync.BDSyncImpl;
import kd.bos.bdsync.BDSyncStatusType;
import kd.bos.bdsync.DBSyncStatusMsg;
import kd.bos.bdsync.ErrorRowInfo;
import kd.bos.cbs.plugin.dts.common.DtsConstants;
import kd.bos.cbs.plugin.tools.OperateLogUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BdsyncConfigListPlugin extends AbstractListPlugin implements DtsConstants {
    /**
     * 实体编码
     */
    private static final String ENTITY="cbs_bdsync_config";
    /**
     * 校验弹窗的界面编码
     */
    private static final String CHECK_FORM="cbs_bdsync_check";
    /** 删除 */
    private static final String DELETE_BTN = "delete";
    /** 重新同步 */
    private static final String RESYNC_BTN = "resync";
    /** 校验 */
    private static final String CHECK_BTN = "check";
    /** 启用 */
    private static final String ENABLE_BTN = "enable";
    /** 禁用 */
    private static final String DISABLE_BTN = "disable";
    /** 校验错误信息 */
    private static final String CHECK_ERROR = "CHECK_ERROR";
    /** 同步状态错误信息 */
    private static final String SYNC_STATUS_ERROR = "SYNC_STATUS_ERROR";
    /** 待删除行的实体编码与目标库 */
    private HashMap<String, String> pendingDeleteRowData;

    /**
     * 设置列表不允许多选
     * @param e the event data
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The cast assumes the form is opened as a list. Turning off multi-select matches the
        // operations below, which act only on a selection of size one.
        ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
        listShowParameter.setMultiSelect(false);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        //将获取列表数据的处理替换为自定义类型
        args.setListDataProvider(new StatusListDataProvider());
    }

    /**
     * 状态列点击
     * @param args 超链接点击事件参数
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        IListView listView = (IListView)this.getView();
        // The clicked row is the list's focus row, whatever the current selection is.
        Object fid = listView.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        // The entity number and the route come from two separate queries on the same primary key.
        String entityNumber = getEntityNumber(fid);
        DBRoute targetRoute = getTargetRoute(fid);
        BDSync bdSync = new BDSyncImpl();
        // The sync status is looked up before the enabled check, so it is fetched even for a
        // disabled row.
        DBSyncStatusMsg bdSyncStatusMsg = bdSync.getBDSyncStatusMsg(entityNumber, targetRoute);
        BDSyncStatusType bdSyncStatusType = bdSyncStatusMsg.getBdSyncStatusType();
        // A disabled configuration never shows its status and only reports that it is not
        // configured.
        if (isEnable(fid)) {
            FormShowParameter showParameter = new FormShowParameter();
            String DTS_STATUS_DETAIL = "dts_status_detail";
            // While a sync is running, the modal dts_status_detail form opens with four custom
            // params: the entity number, the fixed destination type businessdb, the target route
            // key as region, and the business type basetablebroadcast.
            if (bdSyncStatusType.equals(BDSyncStatusType.RUNNING)) {
                Map<String,Object> mp =new HashMap<>(6);
                mp.put("entity_number",entityNumber);
                mp.put("destination_type","businessdb");
                mp.put("region",targetRoute.getRouteKey());
                mp.put("business_type","basetablebroadcast");
                showParameter.setCustomParams(mp);
                showParameter.setFormId(DTS_STATUS_DETAIL);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                listView.showForm(showParameter);
            } else if (bdSyncStatusType.equals(BDSyncStatusType.FAILED)) {
                // A failed sync opens the shared result popup with the status description under
                // the SYNC_STATUS_ERROR key, and that key also sets the popup caption.
                listView.showForm(this.openResultForm(SYNC_STATUS_ERROR, bdSyncStatusMsg.getDescription()));
            } else {
                // Any status other than RUNNING or FAILED is reported as already synced.
                this.getView().showTipNotification(ResManager.loadKDString("已同步。", "BdsyncConfigListPlugin_22", "bos-cbs-plugin", new Object[0]));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("未配置。", "BdsyncConfigListPlugin_23", "bos-cbs-plugin", new Object[0]));
        }
        // The click is cancelled on every path, so the platform's default hyperlink handling never
        // runs for this column.
        args.setCancel(true);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //动态获取列表界面的操作选中行
        IListView listView = (IListView)this.getView();
        //动态选择当前选中
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        FormOperate form = (FormOperate)args.getSource();
        String operateKey = form.getOperateKey();
        // The entity number and target route are read here, before the platform deletes the row,
        // because they cannot be queried once it is gone. The DTS config is removed after a
        // successful delete.
        pendingDeleteRowData = null;
        // The DTS cleanup data is captured only for a one-row delete. Any other selection leaves
        // the field null, so afterDoOperation removes no DTS config. The field is cleared first so
        // data left over from an earlier delete cannot be reused.
        if (operateKey.equals(DELETE_BTN) && selectedRows.size() == 1) {
            pendingDeleteRowData = getSelectedRowData(selectedRows);
        }
        // Of these branches, only resync can cancel the operation. Check, enable and disable do
        // their work here and let the operation continue.
        switch(operateKey){
            case RESYNC_BTN:
                this.operateResync(selectedRows, args);
                break;
            case CHECK_BTN:
                this.operateCheck(selectedRows);
                break;
            case ENABLE_BTN:
                this.operateEnable(selectedRows);
                break;
            case DISABLE_BTN:
                this.operateDisable(selectedRows);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        IListView listView = (IListView)this.getView();
        listView.getSelectedRows();
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        IListView listView = (IListView)this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        String operateKey = e.getOperateKey();
        // The captured data is consumed and cleared before the result is checked, so it is used at
        // most once even when the delete fails.
        if (DELETE_BTN.equals(operateKey) && pendingDeleteRowData != null) {
            HashMap<String, String> rowData = pendingDeleteRowData;
            pendingDeleteRowData = null;
            // A missing operation result counts as failure, so the DTS config stays in place
            // unless the platform reports success.
            if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
                //删除选中行对应的DTS配置
                DTSConfigOperate.deleteDtsConfig(rowData.get("entityNumber"), rowData.get("targetRoute"));
            }
        }
        // After a resync, the selection is read again and one operation-log entry is written for
        // each selected row, with the row's entity number in the description.
        if ("resync".equals(operateKey)){
            for(ListSelectedRow selectedRow:selectedRows){
                String entityNumber = getEntityNumber(selectedRow.getPrimaryKeyValue());
                String opName = ResManager.loadKDString("重新同步","BdsyncConfigListPlugin_19","bos-cbs-plugin");
                String opDesc = String.format(ResManager.loadKDString("编号%s，重新同步成功。","BdsyncConfigListPlugin_20","bos-cbs-plugin"),entityNumber);
                // The form id comes from the list view, so this cast requires the view to be a
                // ListView. The org of the current request is recorded with the entry.
                OperateLogUtil.insertSimpleOperateLog( getView(), ((ListView) getView()).getBillFormId(), opName, opDesc, RequestContext.get().getOrgId());

            }
        }
    }

    /**
     * The configuration must be enabled before a resync is sent; a refused resync is cancelled, so it
     * is not logged. An empty selection only shows a tip.
     */
    private void operateResync(ListSelectedRowCollection selectedRows, BeforeDoOperationEventArgs args) {
        // A selection of more than one row falls through both branches and does nothing.
        if (selectedRows.size() == 1) {
            BDSync bdSync = new BDSyncImpl();
            Object fid = selectedRows.get(0).getPrimaryKeyValue();
            if (!isEnable(fid)) {
                this.getView().showTipNotification(ResManager.loadKDString("配置未启用，无法重新同步。","BdsyncConfigListPlugin_10","bos-cbs-plugin"));
                args.setCancel(true);
                return;
            }
            String entityNumber = getEntityNumber(fid);
            DBRoute targetRoute = getTargetRoute(fid);
            // The resync is sent for this entity and target route, and the success notice is shown
            // as soon as the call returns without an exception.
            bdSync.reSync(entityNumber, targetRoute);
            getView().showSuccessNotification(ResManager.loadKDString("重新同步成功。","BdsyncConfigListPlugin_0","bos-cbs-plugin"));
        }
         else if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BdsyncConfigListPlugin_21", "bos-cbs-plugin", new Object[0]));
        }
    }

    private void operateCheck(ListSelectedRowCollection selectedRows) {
        if (selectedRows.size() == 1) {
            BDSync bdSync = new BDSyncImpl();
            Object fid = selectedRows.get(0).getPrimaryKeyValue();
            String entityNumber = getEntityNumber(fid);
            DBRoute targetRoute = getTargetRoute(fid);
            // Check applies its guards in this order: disabled, then running, then failed. The
            // status is fetched before any of them, so it is read even for a disabled row.
            DBSyncStatusMsg bdSyncStatusMsg = bdSync.getBDSyncStatusMsg(entityNumber, targetRoute);
            if (!isEnable(fid)) {
                this.getView().showTipNotification(ResManager.loadKDString("配置未启用，无法校验。","BdsyncConfigListPlugin_2","bos-cbs-plugin"));
                return;
            }
            if (bdSyncStatusMsg.getBdSyncStatusType().equals(BDSyncStatusType.RUNNING)) {
                this.getView().showTipNotification(ResManager.loadKDString("配置正在同步，无法校验。","BdsyncConfigListPlugin_9","bos-cbs-plugin"));
                return;
            }
            if (bdSyncStatusMsg.getBdSyncStatusType().equals(BDSyncStatusType.FAILED)) {
                this.getView().showTipNotification(ResManager.loadKDString("配置同步失败，无法校验。","BdsyncConfigListPlugin_11","bos-cbs-plugin"));
                return;
            }
            // The consistency check runs only when the config is enabled and its sync is neither
            // running nor failed.
            BDSyncCheckMsg bdSyncCheckMsg = bdSync.check(entityNumber, targetRoute);
            if (bdSyncCheckMsg.isConsistent()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("校验成功。","BdsyncConfigListPlugin_3","bos-cbs-plugin"));
            } else {
                // An inconsistent result opens the modal popup with the formatted error rows under
                // the CHECK_ERROR key. No caption is set for this key.
                this.getView().showForm(this.openResultForm(CHECK_ERROR, this.checkMessageToString(bdSyncCheckMsg)));
            }
        } else if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BdsyncConfigListPlugin_21", "bos-cbs-plugin", new Object[0]));
        }
    }

    private void operateEnable(ListSelectedRowCollection selectedRows) {
        setEnable(selectedRows, true);
        this.getView().updateView();
    }

    private void operateDisable(ListSelectedRowCollection selectedRows) {
        setEnable(selectedRows, false);
        this.getView().updateView();
    }

    private boolean setEnable(ListSelectedRowCollection selectedRows, boolean enable) {
        this.getView();
        boolean flag = true;
        if (selectedRows.size() == 1) {
            Object fid = selectedRows.get(0).getPrimaryKeyValue();
            // The flag turns false when the requested state equals the stored state. For example,
            // enabling a row that is already enabled returns false and writes nothing to the table
            // or to DTS.
            if (isEnable(fid) && enable) {
                flag = false;
            }
            if (!isEnable(fid) && !enable) {
                flag = false;
            }
            if (flag) {
                // The table row is updated first. The DTS config is then saved with the raw target
                // route string, not the DBRoute, a null third argument and the new enabled state.
                updateBdsyncConfig(fid, enable);
                DTSConfigOperate.saveToDtsConfig(this.getEntityNumber(fid), this.getTargetRouteField(fid), null, enable);
                this.getView().updateView();
            }
        } else if (selectedRows.size() == 0) {
            flag = false;
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BdsyncConfigListPlugin_21", "bos-cbs-plugin", new Object[0]));
        }
        return flag;
    }

    private void updateBdsyncConfig(Object fid, boolean enable) {
        // The enabled flag is stored as the string 1 or 0 and bound as a parameter together with
        // the primary key, on the basedata route.
        String fenable = enable ? "1" : "0";
        String updateSql = "UPDATE T_CBS_BDSYNCCONFIG SET FENABLE=? WHERE FID=?";
        Object[] fields = {fenable, fid};
        DB.execute(DBRoute.basedata, updateSql, fields);
    }

    /**
     * 获取数据
     *
     * @param selectedRows 选中行
     * @return 实体编码，目标数据库
     */
    private HashMap<String, String> getSelectedRowData(ListSelectedRowCollection selectedRows) {
        // The caller guarantees exactly one selected row, so index 0 is the row being deleted.
        Object fid = selectedRows.get(0).getPrimaryKeyValue();
        HashMap<String, String> result = new HashMap<>(2);
        //查询实体编码与目标库
        String number = "entitynumber";
        String route = "targetroute";
        QFilter filter = new QFilter("id", "=", fid);
        // The two fields are read with two separate single-row queries using the same id filter.
        // Both values go into the map under the keys that afterDoOperation reads.
        String entityNumber = (String) QueryServiceHelper.queryOne(ENTITY, number, new QFilter[]{filter}).get(number);
        String targetRoute = (String) QueryServiceHelper.queryOne(ENTITY, route, new QFilter[]{filter}).get(route);
        result.put("entityNumber", entityNumber);
        result.put("targetRoute", targetRoute);
        return result;
    }
    /**
     * 获得实体编码
     *
     * @param fid 主键值
     * @return 实体编码
     */
    private String getEntityNumber(Object fid) {
        QFilter filter = new QFilter("id", "=", fid);
        // The value is read from the first row that matches the primary key, which is at most one
        // row.
        return (String) QueryServiceHelper.queryOne(ENTITY, "entitynumber", new QFilter[]{filter}).get("entitynumber");
    }

    /**
     * 根据主键值获取数据库路由
     * @param fid 主键值
     * @return 数据库路由
     */
    private DBRoute getTargetRoute(Object fid) {
        // The stored route string is turned into a DBRoute for the BDSync calls. Code that needs
        // the plain string calls getTargetRouteField directly.
        return DBRoute.of(this.getTargetRouteField(fid));
    }

    /**
     * 根据主键值获取目标库字段
     * @param fid 主键值
     * @return 目标库字段
     */
    private String getTargetRouteField(Object fid) {
        QFilter filter = new QFilter("id", "=", fid);
        return (String) QueryServiceHelper.queryOne(ENTITY, "targetroute", new QFilter[]{filter}).get("targetroute");
    }

    /**
     * 获取启用字段信息
     * @param fid 主键值
     * @return 启用字段信息
     */
    private boolean isEnable(Object fid) {
        QFilter filter = new QFilter("id", "=", fid);
        // The enable field is cast to Boolean and unboxed, so a null stored value would throw a
        // NullPointerException.
        return (Boolean) QueryServiceHelper.queryOne(ENTITY, "enable", new QFilter[]{filter}).get("enable");
    }

    /**
     * 构造结果展示弹窗
     * @param openType 打开类型
     * @param value    消息内容
     * @return 展示弹窗对象
     */
    private FormShowParameter openResultForm(String openType, String value) {
        FormShowParameter formShowParameter = new FormShowParameter();
        // The message is passed under a key equal to openType, so the popup form can tell a check
        // result from a sync-status error.
        formShowParameter.setCustomParam(openType, value);
        // Only the sync-status error gets a caption. The check-error popup keeps the form's
        // default caption.
        if (openType.equals(SYNC_STATUS_ERROR)) {
            formShowParameter.setCaption(ResManager.loadKDString("同步状态错误信息。", "BdsyncConfigListPlugin_8", "bos-cbs-plugin", new Object[0]));
        }

        formShowParameter.setFormId(CHECK_FORM);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        return formShowParameter;
    }

    /**
     * 对BDSyncCheckMsg类型的信息进行拼接处理
     * @param bdSyncCheckMsg 错误信息
     * @return 信息内容
     */
    private String checkMessageToString(BDSyncCheckMsg bdSyncCheckMsg) {
        List<ErrorRowInfo> errorRowInfos = bdSyncCheckMsg.getErrorInfos();
        StringBuilder errorInfos = new StringBuilder();
        int count = 1;
        // An empty error list produces only the localized word for none. Otherwise each error row
        // adds a numbered block of six labelled lines, followed by a blank line. For example, two
        // rows produce blocks numbered 1 and 2.
        if (errorRowInfos.isEmpty()) errorInfos.append(ResManager.loadKDString("无", "BdsyncConfigListPlugin_12", "bos-cbs-plugin", new Object[0]));
        for (ErrorRowInfo errorRowInfo : errorRowInfos) {
            errorInfos.append(ResManager.loadKDString("序号：", "BdsyncConfigListPlugin_13", "bos-cbs-plugin", new Object[0])).append(count++).append("\n");
            errorInfos.append(ResManager.loadKDString("表名：", "BdsyncConfigListPlugin_14", "bos-cbs-plugin", new Object[0])).append(errorRowInfo.getTableName()).append("\n");
            errorInfos.append(ResManager.loadKDString("关联字段名：", "BdsyncConfigListPlugin_15", "bos-cbs-plugin", new Object[0])).append(errorRowInfo.getRelationFieldName()).append("\n");
            // The cast to Object picks the append(Object) overload, so the relation field value is
            // written through String.valueOf whatever its runtime type.
            errorInfos.append(ResManager.loadKDString("关联字段值：", "BdsyncConfigListPlugin_16", "bos-cbs-plugin", new Object[0])).append((Object) errorRowInfo.getRelationFieldValue()).append("\n");
            errorInfos.append(ResManager.loadKDString("同步源详情：", "BdsyncConfigListPlugin_17", "bos-cbs-plugin", new Object[0])).append(errorRowInfo.getSourceDetails()).append("\n");
            errorInfos.append(ResManager.loadKDString("目标源详情：", "BdsyncConfigListPlugin_18", "bos-cbs-plugin", new Object[0])).append(errorRowInfo.getTargetDetails()).append("\n\n");
        }
        return errorInfos.toString();
    }

}
