/*
 * Manages the archive database list and its group tree, and decides when the new-group and
 * new-database controls can be used. initialize and treeNodeClick enable the tree's new control
 * only for a focused leaf that is not the root. treeToolbarClick vets new, delete and edit on
 * groups before handing them to the base class, and beforeDoOperation vets list operations on
 * databases. afterBindData enables the new button only while the bound list is empty. Several
 * checks require AccountEnable to report archiving as enabled, and groups flagged preset in
 * bos_cbs_archi_group_rule can neither get child groups nor be deleted.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.archive.config.AccountEnable;
import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveDatabaseUtils;
import kd.bos.cbs.plugin.archive.common.util.BasedataRefValidator;
import kd.bos.cbs.plugin.tools.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.TemplateGroupBaseDataPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ArchiveDataBaseTreeListPlugin extends TemplateGroupBaseDataPlugin implements ArchiveConstant {

    /**
     * TBL_NEW is toggled by tree focus and BTN_NEW by whether the list has rows; the two controls
     * are set independently.
     */
    private static final String TBL_NEW = "tblnew";
    private static final String BTN_NEW = "btnnew";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseUtils.checkPerformGroup(e,"CBS_ARCHIVE");
    }

    @Override
    public void initialize() {
        super.initialize();
        // treeListView comes from the base class; a null focus, as when no node is focused, is
        // handled in the check below.
        Map<String,Object> focusNode = treeListView.getTreeView().getTreeState().getFocusNode();
        TreeNode root = getTreeModel().getRoot();
        String rootId = root.getId();
        //为空或者是父节点或者是root节点时不能添加子级节点
        if (focusNode == null || Boolean.parseBoolean(String.valueOf(focusNode.get("isParent")))
                || (rootId != null && rootId.equals(focusNode.get("id")))){
            this.getView().setEnable(Boolean.FALSE,TBL_NEW);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        Map<String,Object> focusNode;
        Object source = e.getSource();
        if (source instanceof TreeView) {
            // The event source can be the tree itself or the tree list view, so the focus node is
            // read from whichever one raised the event.
            focusNode = ((TreeView) e.getSource()).getTreeState().getFocusNode();
        } else {
            focusNode = ((TreeListView) e.getSource()).getTreeView().getTreeState().getFocusNode();
        }
        // A node counts as a parent either through its isParent flag or through a children entry,
        // so a node with children is blocked even without the flag.
        boolean isParent = Boolean.parseBoolean(String.valueOf(focusNode.get("isParent")))
                || focusNode.get("children") != null;
        TreeNode root = getTreeModel().getRoot();
        String rootId = root.getId();
        //父节点和root节点不能添加
        if (isParent || (rootId != null && rootId.equals(focusNode.get("id")))){
            this.getView().setEnable(Boolean.FALSE,TBL_NEW);
        }else {
            // Re-enabled on every leaf click, because an earlier click may have disabled it.
            this.getView().setEnable(Boolean.TRUE,TBL_NEW);
        }
    }

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        TreeNode root = getTreeModel().getRoot();
        // Only the root caption is replaced; child nodes keep their own text.
        root.setText(ResManager.loadKDString("归档库分组", "ArchiveDataBaseTreeListPlugin_0",
                "bos-cbs-plugin", new Object[0]));
    }

    @Override
    public void treeToolbarClick(EventObject e) {
        ITreeModel treeModel = this.getTreeModel();
        Control ctl = (Control) e.getSource();
        if (ctl.getKey().equals(BTN_NEW)) {
            if (!AccountEnable.isEnable()) {
                this.getView().showTipNotification(ResManager.loadKDString("归档功能未启用。",  "ArchiveDataBaseTreeListPlugin_6",
                        "bos-cbs-plugin",new Object[0]));
                return;
            }
            TreeNode root = treeModel.getRoot();
            String currentNodeId = (String) treeModel.getCurrentNodeId();
            List<String> childPath = root.getChildPath(currentNodeId);
            // Enforces the three-level limit: a path with three or more entries is rejected with
            // the three-level tip, while a path with two entries still passes.
            if (childPath.size() > 2) {
                this.getView().showTipNotification(ResManager.loadKDString("归档库分组不能超过三级。", "ArchiveDataBaseTreeListPlugin_1",
                        "bos-cbs-plugin", new Object[0]));
                return;
            }
            // The root is not looked up as a group, so it skips the preset check.
            if (!Objects.equals(root.getId(), currentNodeId)) {
                // Node ids are used here as keys of bos_cbs_archi_group_rule.
                DynamicObject queryObj = BusinessDataServiceHelper.loadSingle(currentNodeId, "bos_cbs_archi_group_rule");
                if (queryObj.getBoolean("preset")){
                    this.getView().showTipNotification(ResManager.loadKDString("预置分组不能添加子级分组。", "ArchiveDataBaseTreeListPlugin_2",
                            "bos-cbs-plugin", new Object[0]));
                    return;
                }

            }
        } else if (ctl.getKey().equals("btndel")) {
            TreeNode root = treeModel.getRoot();
            String currentNodeId = (String) treeModel.getCurrentNodeId();
            // As with new, the root skips the preset lookup and goes straight to the base delete
            // handling.
            if (!Objects.equals(root.getId(), currentNodeId)) {
                DynamicObject queryObj = BusinessDataServiceHelper.loadSingle(currentNodeId, "bos_cbs_archi_group_rule");
                if (queryObj.getBoolean("preset")){
                    this.getView().showTipNotification(ResManager.loadKDString("预置分组不能删除。", "ArchiveDataBaseTreeListPlugin_3",
                            "bos-cbs-plugin", new Object[0]));
                    return;
                }
            }
        }else if (ctl.getKey().equals("btnedit")){
            if (!AccountEnable.isEnable()) {
                this.getView().showTipNotification(ResManager.loadKDString("归档功能未启用。",  "ArchiveDataBaseTreeListPlugin_6",
                        "bos-cbs-plugin",new Object[0]));
                return;
            }
        }
        // Reached only when no check above returned early; each of those returns keeps the base
        // class from carrying out the toolbar action.
        super.treeToolbarClick(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        if ("modify".equals(formOperate.getOperateKey()) && !AccountEnable.isEnable()) {
                this.getView().showTipNotification(ResManager.loadKDString("归档功能未启用。",  "ArchiveDataBaseTreeListPlugin_6",
                        "bos-cbs-plugin",new Object[0]));
                args.setCancel(true);
                return;
        }
        // Each selected database is checked in turn, and the first one that holds archive data or
        // is referenced by a clean rule cancels the whole delete.
        if ("delete".equalsIgnoreCase(formOperate.getOperateKey())) {
            ListSelectedRowCollection selectedRowList = args.getListSelectedData();
            for (ListSelectedRow selectedRow : selectedRowList) {
                Object pkValue = selectedRow.getPrimaryKeyValue();
                DynamicObject curBill = BusinessDataServiceHelper.loadSingle(pkValue, "bos_cbs_archi_database");
                String archiveRoute = curBill.getString("archiveroute");
                String number = curBill.getString("number");
                // hasArchiveData is asked with the database's archive route and runs before the
                // reference check, so the presence of data is reported first.
                if (ArchiveDatabaseUtils.hasArchiveData(archiveRoute)) {
                    this.getView().showMessage(String.format(ResManager.loadKDString("%s已存在归档数据，不能删除。", "ArchiveDataBaseTreeListPlugin_4",
                            "bos-cbs-plugin", new Object[0]), number));
                    args.setCancel(true);
                    return;
                }
                //被清理规则引用时，不允许删除。
                List<String> errMsgList = BasedataRefValidator.validate("bos_cbs_archi_database", new Object[]{pkValue}, Collections.singletonList("bos_cbs_archi_clean"),null);
                if (!CollectionUtils.isEmpty(errMsgList)){
                    this.getView().showMessage(ResManager.loadKDString("删除出错。", "ArchiveDataBaseTreeListPlugin_5",
                                    "bos-cbs-plugin", new Object[0]), String.join("\n", errMsgList), MessageTypes.Default);
                    args.setCancel(true);
                    return;
                }
            }
        } else if ("new".equalsIgnoreCase(formOperate.getOperateKey()) && !AccountEnable.isEnable()) {
            this.getView().showTipNotification(ResManager.loadKDString("归档功能未启用。", "ArchiveDataBaseTreeListPlugin_6",
                    "bos-cbs-plugin", new Object[0]));
            args.setCancel(true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Set to enabled first, so an empty list restores the button after an earlier bind
        // disabled it.
        this.getView().setEnable(Boolean.TRUE,BTN_NEW);
        // When the event does not come from a BillList, the button stays enabled.
        if (e.getSource() instanceof BillList){
            BillList billList = (BillList) e.getSource();
            Collection<ListSelectedRow> rows = billList.getCurrentListAllRowCollection();
            if (rows != null && !rows.isEmpty()){
                this.getView().setEnable(Boolean.FALSE,BTN_NEW);
            }
        }
        super.afterBindData(e);
    }
}
