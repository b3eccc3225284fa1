/*
 * Backs a tree-and-list page for read/write-split configuration rows, where the left tree holds
 * cloud and application nodes and the right list is filtered by the chosen node. Toolbar
 * operations arrive in beforeDoOperation and are sent to handlers. "Save as" and "delete" only
 * rewrite the current_config value of the selected rows. The separate release step applies those
 * pending values in one new transaction and then clears the RWManager config cache. The check-tool
 * button and the new-row form open modal forms, and closing the new-row form reloads the list.
 */
package kd.bos.cbs.plugin.readwritesplit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.splittingread.RWManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 读写分离配置plugin
 *
 */
public class ReadWriteSplitTreeListPlugin extends StandardTreeListPlugin {

    private static final String BTN_NEW = "btn_new";
    private static final String BTN_SAVE_AS = "btn_saveas";
    private static final String BTN_DELETE = "btn_delete";
    private static final String BTN_RELEASE = "btn_release";


    private static final String BTN_SAVE_AS_MASTER_FIRST = "save_as_master_first";

    private static final String BTN_SAVE_AS_SLAVE_FIRST = "save_as_slave_first";

    /**
     * Holds the same string as BTN_RELEASE; it only tags the confirm dialog so confirmCallBack can
     * tell the release answer apart from other dialogs.
     */
    private static final String CONFIRM_RELEASE_CALL_BACK_ID = "btn_release";

    private static final String BTN_CHECK_TOOL = "btnchecktool";

    /**
     * Passed as the depth limit to TreeNode.getTreeNode when searching for a node by id; other
     * methods pass 5 instead.
     */
    private static final int MAX_TREE_LEVEL = 3;

    /**
     * Builds the whole subsystem tree with "app" as the leaf type; the node data string ("cloud",
     * "app") is what the filter and new-row logic test.
     */
    private static TreeNode loadAllAppNodes() {
        TreeNode root = (TreeNode) BizAppServiceHelp.getSubsysTree((String[]) null, (String[]) null,
                (String) null, "app", true, false, false);
        return root;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Hides the standard new, edit and delete buttons, so rows are changed only through this
        // plugin's own operations.
        getView().setVisible(false, "btnnew", "btnedit", "btndel");
    }

    @Override
    public void initializeTree(EventObject e) {
        TreeNode root = loadAllAppNodes();
        getTreeModel().setRoot(root);
        getTreeModel().setCurrentNodeId(root.getId());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only Donothing operations are handled here; the operate key chooses the handler, and
        // unknown keys fall through with no action.
        if(source instanceof Donothing){
            Donothing btn = (Donothing) args.getSource();
            String itemKey = btn.getOperateKey();
            if (BTN_NEW.equals(itemKey)) {
                onNewBtnClick();
            } else if (BTN_SAVE_AS_MASTER_FIRST.equals(itemKey) || BTN_SAVE_AS_SLAVE_FIRST.equals(itemKey)) {
                onSaveAsClick(itemKey);
            } else if(BTN_DELETE.equals(itemKey)) {
                onDeleteClick();
            } else if (BTN_RELEASE.equals(itemKey)) {
                onReleaseClick();
            }
        }
    }

    @Override
    public void addItemClickListeners(String... controlName) {
        super.addItemClickListeners(controlName);
        // Registers the check-tool button besides the controls the framework passes in, so that
        // itemClick receives its clicks.
        super.addItemClickListeners(BTN_CHECK_TOOL);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (BTN_CHECK_TOOL.equals(evt.getItemKey())) {
            onCheckToolClick();
        }
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        ITreeModel treeModel = this.getTreeModel();
        TreeNode root = treeModel.getRoot();
        TreeNode current = root.getTreeNode(e.getNodeId().toString(), MAX_TREE_LEVEL);
        // children为空且不是应用节点时, 就重新加载全部的节点并重新搜索
        if (current.getChildren() == null || current.getChildren().isEmpty()) {
            if (!"app".equals(current.getData())) {
                // The reloaded tree is used only to find this node's children; it is not set as
                // the model's root.
                root = loadAllAppNodes();
                current = root.getTreeNode(e.getNodeId().toString(), MAX_TREE_LEVEL);
            }
        }
        e.setChildNodes(current.getChildren());
        super.refreshNode(e);
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        String nodeId = e.getNodeId().toString();
        // 这里, 节点已经加载, 直接搜索就行, 不用再去数据库搜索
        TreeNode root = this.getTreeModel().getRoot();
        // The tree is already in memory, so the node is found with a depth limit of 5 and the
        // database is not queried.
        TreeNode current = root.getTreeNode(nodeId, 5);
        String nodeType = (String) current.getData();
        // A cloud node shows rows of all its child apps. For example, children app1 and app2 give
        // the filter group in (app1, app2). An app node matches its own id, and any other node
        // type adds no filter.
        if ("cloud".equals(nodeType)) {
            List<String> groupIds = new ArrayList<>(4);
            for (TreeNode app : current.getChildren()) {
                groupIds.add(app.getId());
            }
            e.addQFilter(new QFilter("group", "in", groupIds));
        } else if ("app".equals(nodeType)){
            e.addQFilter(new QFilter("group", "=", current.getId()));
        }
    }

    private void onCheckToolClick() {
        FormShowParameter parameter=new FormShowParameter();
        parameter.setFormId("rw_split_checktools");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        BillList billList = (BillList) this.getControl("billlistap");

        ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
        ListSelectedRow row;
        DynamicObject rowData;
        // Only the first selected row is passed on. With no selection the tool opens without
        // scenes or billno.
        if (listSelectedRowCollection != null && !listSelectedRowCollection.isEmpty()) {
            row = listSelectedRowCollection.get(0);
            rowData = BusinessDataServiceHelper.loadSingleFromCache(row.getPrimaryKeyValue(),
                    "rw_split_config");
            parameter.setCustomParam("scenes", rowData.getString("scenes"));
            parameter.setCustomParam("billno", rowData.getString("billno"));
        }
        this.getView().showForm(parameter);
    }

    /**
     * 对confirm对话框的点击进行处理，主要用于“发布”
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event){
        if(CONFIRM_RELEASE_CALL_BACK_ID.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            this.release();
        }
        super.confirmCallBack(event);
    }

    /**
     * 数据库落库 发布配置
     */
    private void release() {
        // Rows whose current value is Delete are removed for good unless they are preset
        // (fpreset=0).
        String deleteSQL = "DELETE t_rw_split_config WHERE fcurrent_config=? and fpreset=0";
        String releaseSQL = "UPDATE t_rw_split_config SET frelease_config=fcurrent_config";
        //当前配置为删除的(预置数据), 发布配置置空
        String releaseSQL1 = "UPDATE t_rw_split_config SET frelease_config=' ' WHERE fcurrent_config = ?";
        BillList billList = (BillList) this.getControl("billlistap");
        // All three statements run in one new transaction, so a failure part way does not leave a
        // half-released set.
        try (TXHandle txHandle = TX.requiresNew("kd.bos.cbs.readwritesplit")) {
            DBRoute route = DBRoute.of("sys");
            DB.execute(route, deleteSQL, new Object[]{ReadWriteSplitConfigEnum.Delete.getValue()});
            DB.execute(route, releaseSQL);
            DB.execute(route, releaseSQL1, new Object[]{ReadWriteSplitConfigEnum.Delete.getValue()});
            getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "ReleaseSuccess", "bos-cbs-plugin"));
            billList.refreshData();
        }
        // The RWManager cache is cleared only after the transaction block ends, so readers reload
        // the released values rather than stale ones.
        RWManager rwManager = RWManager.getInstance();
        rwManager.invalidConfigCache();
    }

    /**
     * “发布”按钮点击
     */
    private void onReleaseClick() {
        ConfirmCallBackListener confirmListener = new ConfirmCallBackListener(CONFIRM_RELEASE_CALL_BACK_ID, this);
        String title = ResManager.loadKDString("变更配置会导致查询切换到主库或从库执行，是否确认发布配置？", "ConfirmReleaseConfig", "bos-cbs-plugin");
        getView().showConfirm(title, MessageBoxOptions.YesNo, confirmListener);
    }

    /**
     * "删除"按钮点击
     */
    private void onDeleteClick() {
        // Deleting is a soft mark; the row stays until release removes it, or blanks it if it is
        // preset.
        updateSelectedRowConfig(ReadWriteSplitConfigEnum.Delete);
    }

    private void showSelectRowsTip(){
        getView().showTipNotification(ResManager.loadKDString("未选中数据行。",
                "NoneSelectedRows", "bos-cbs-plugin"));
    }

    private void updateSelectedRowConfig(ReadWriteSplitConfigEnum configEnum){
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRowCollection = billList.getSelectedRows();
        // With no selected rows, a tip is shown and nothing is saved.
        if(selectedRowCollection.isEmpty()){
            showSelectRowsTip();
            return;
        }

        String value = configEnum.getValue();
        List<DynamicObject> updateObjects = new ArrayList<>(selectedRowCollection.size());

        for (ListSelectedRow row : selectedRowCollection) {
            Object primary = row.getPrimaryKeyValue();
            // Rows without a primary key are skipped. Each update object carries only the id and
            // current_config, so only that field is meant to change.
            if (primary != null) {
                DynamicObject data = BusinessDataServiceHelper.newDynamicObject("rw_split_config");
                data.set("id", primary);
                data.set("current_config", value);
                updateObjects.add(data);
            }
        }

        try(TXHandle txHandle = TX.requiresNew("kd.bos.cbs.readwritesplit")){
            SaveServiceHelper.update(updateObjects.toArray(new DynamicObject[]{}));
        }
        getView().showSuccessNotification(ResManager.loadKDString("修改成功。", "SaveSuccess", "bos-cbs-plugin"));
        billList.refreshData();
    }

    private void onSaveAsClick(String itemKey){
        // The match ignores case, and any key other than master-first maps to SlaveFirst; only the
        // two save-as keys reach here.
        ReadWriteSplitConfigEnum value = BTN_SAVE_AS_MASTER_FIRST.equalsIgnoreCase(itemKey) ?
                ReadWriteSplitConfigEnum.MasterFirst : ReadWriteSplitConfigEnum.SlaveFirst;
        updateSelectedRowConfig(value);
    }

    private void onNewBtnClick() {

        String nodeId = this.getTreeModel().getCurrentNodeId().toString();
        TreeNode root = this.getTreeModel().getRoot();
        TreeNode current = root.getTreeNode(nodeId, MAX_TREE_LEVEL + 2);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("rw_split_config");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCloseCallBack(new CloseCallBack(this, "create_callback"));
        // When the selected node is an app, its id goes to the new form as the "group" parameter,
        // so the new row starts under that app.
        if ("app".equals(current.getData())) {
            HashMap<String, Object> customParams = new HashMap<>();
            customParams.put("group", nodeId);
            parameter.setCustomParams(customParams);
        }
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The list reloads only when the new-row form opened by onNewBtnClick closes, so a row
        // created there shows up at once.
        if ("create_callback".equals(closedCallBackEvent.getActionId())) {
            BillList billList = (BillList) this.getControl("billlistap");
            billList.refreshData();
        }
        super.closedCallBack(closedCallBackEvent);
    }

}
