// Stand-in of the host platform's class kd.bos.mvc.list.ListView: an open list (or tree list) of an
// entity, with the list plug-ins its metadata names.
package kd.bos.mvc.list;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.FormMeta;
import kd.bos.standin.Journal;
import kd.bos.standin.Store;

public class ListView extends FormView implements IListView, TreeListView {
    public static final String LIST = "billlistap";

    private final ITreeModel treeModel = new ITreeModel() {
        private TreeNode root;
        private Object currentNodeId;

        @Override
        public TreeNode getRoot() {
            return root;
        }

        @Override
        public void setRoot(TreeNode root) {
            this.root = root;
        }

        @Override
        public Object getCurrentNodeId() {
            return currentNodeId;
        }

        @Override
        public void setCurrentNodeId(Object nodeId) {
            this.currentNodeId = nodeId;
        }

        @Override
        public void setRootVisable(boolean visible) {
            Journal.add("tree root " + (visible ? "shown" : "hidden"));
        }
    };
    private boolean needRefreshTree = true;
    private boolean refreshAfterOperation;
    private final TreeView treeView = new TreeView();

    public ListView(FormMeta meta, FormShowParameter param, BaseView parent) {
        super(meta, param, parent, plugins(meta, param));
        if (isTree()) {
            treeModel.setRoot(defaultTree());
        }
    }

    /** The entity's list plug-ins and those the show parameter adds. */
    private static java.util.List<String> plugins(FormMeta meta, FormShowParameter param) {
        java.util.List<String> plugins = new java.util.ArrayList<>(meta.listPlugins);
        if (param instanceof kd.bos.list.ListShowParameter) {
            plugins.addAll(((kd.bos.list.ListShowParameter) param).getCustPlugins());
        }
        return plugins;
    }

    /**
     * The tree a tree list starts with, before its plug-ins change it: a root named after the list
     * and the records of its tree entity (metadata "treeEntity", or the list's entity when it has
     * a parent) under their parents.
     */
    private TreeNode defaultTree() {
        TreeNode root = new TreeNode("", "root", meta.name);
        String treeEntity = meta.source.getString("treeEntity") != null ? meta.source.getString("treeEntity")
                : (Store.type(getEntityId()).getProperty("parent") != null ? getEntityId() : null);
        if (treeEntity != null) {
            java.util.List<DynamicObject> records = Store.load(treeEntity, null, "number");
            java.util.Map<Object, TreeNode> nodes = new java.util.LinkedHashMap<>();
            for (DynamicObject r : records) {
                nodes.put(r.getPkValue(), new TreeNode("", String.valueOf(r.getPkValue()), r.getString("name")));
            }
            for (DynamicObject r : records) {
                DynamicObject parent = r.getDynamicObject("parent");
                TreeNode node = nodes.get(r.getPkValue());
                TreeNode above = parent == null ? root : nodes.getOrDefault(parent.getPkValue(), root);
                node.setParentid(above.getId());
                above.addChild(node);
            }
        }
        return root;
    }

    @Override
    public TreeView getTreeView() {
        return treeView;
    }

    /** The entity the list shows: the list form's "entity", or the entity whose list it is. */
    @Override
    public String getEntityId() {
        String entity = meta.source.getString("entity");
        return entity == null ? meta.id : entity;
    }

    public String getBillFormId() {
        return getEntityId();
    }

    public BillList getBillList() {
        return getControl(LIST);
    }

    @Override
    public ITreeListView getTreeListView() {
        return () -> printTree(treeModel.getRoot(), "");
    }

    public ITreeModel getTreeModel() {
        return treeModel;
    }

    public void setNeedRefreshTree(boolean needRefreshTree) {
        this.needRefreshTree = needRefreshTree;
    }

    private boolean isTree() {
        return plugins.stream().anyMatch(p -> p instanceof StandardTreeListPlugin);
    }

    @Override
    protected void bindData() {
        super.bindData();
        initFilterContainer();
        if (isTree()) {
            for (IFormPlugin p : plugins) {
                if (p instanceof StandardTreeListPlugin) {
                    ((StandardTreeListPlugin) p).initTreeToolbar(new EventObject(this));
                    ((StandardTreeListPlugin) p).initializeTree(new EventObject(this));
                }
            }
            printTree(treeModel.getRoot(), "");
            if (treeModel.getCurrentNodeId() != null) {
                focusNode(treeModel.getCurrentNodeId().toString());
                return;
            }
        }
        getBillList().refreshData();
    }

    /** The filter panel's initialisation: its context may point the list at a route and an archive. */
    private void initFilterContainer() {
        kd.bos.filter.FilterContainer container = new kd.bos.filter.FilterContainer();
        container.setKey("filtercontainerap");
        container.setView(this);
        kd.bos.form.events.FilterContainerInitArgs args = new kd.bos.form.events.FilterContainerInitArgs(
                new kd.bos.form.control.events.FilterContainerInitEvent(container), new java.util.ArrayList<>());
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(args);
            }
        }
        if (container.getContext().getArchiveKey() != null) {
            getBillList().getListModel().setRouteKey(container.getContext().getRouteKey());
            getBillList().getListModel().setAchiveKey(container.getContext().getArchiveKey());
        }
    }

    @Override
    public void refresh() {
        getBillList().refreshData();
    }

    private void printTree(TreeNode node, String indent) {
        if (node == null) {
            return;
        }
        Journal.add("tree " + indent + node.getId() + " " + node.getText() + (node.getData() == null ? "" : " (" + node.getData() + ")"));
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                printTree(child, indent + "  ");
            }
        }
    }

    /** Picks a tree node: its children are refreshed and the list shows the node's rows. */
    public void focusNode(String nodeId) {
        treeModel.setCurrentNodeId(nodeId);
        RefreshNodeEvent refresh = new RefreshNodeEvent(this, nodeId);
        BuildTreeListFilterEvent filter = new BuildTreeListFilterEvent(this, nodeId);
        for (IFormPlugin p : plugins) {
            if (p instanceof StandardTreeListPlugin) {
                ((StandardTreeListPlugin) p).refreshNode(refresh);
            }
        }
        TreeNode node = treeModel.getRoot() == null ? null : treeModel.getRoot().getTreeNode(nodeId, 20);
        if (node != null && refresh.getChildNodes() != null) {
            node.setChildren(refresh.getChildNodes());
            for (TreeNode child : refresh.getChildNodes()) {
                printTree(child, "  ");
            }
        }
        for (IFormPlugin p : plugins) {
            if (p instanceof StandardTreeListPlugin) {
                ((StandardTreeListPlugin) p).buildTreeListFilter(filter);
            }
        }
        Journal.add("node " + nodeId);
        getBillList().setTreeFilters(filter.getQFilters());
        getBillList().refreshData();
    }

    /** Selects rows by index; the list plug-ins hear a click on the last one. */
    @Override
    public void selectRows(int... indexes) {
        getBillList().selectRows(indexes);
        ListRowClickEvent e = new ListRowClickEvent(getBillList(), getCurrentSelectedRowInfo());
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).listRowClick(e);
            }
        }
    }

    /**
     * Clicks a hyperlink cell of the list: the row is selected and the list plug-ins and the list's
     * listeners hear it; unless a plug-in cancels it or listens itself, the row's record opens.
     */
    @Override
    public void link(String field, int row) {
        getBillList().selectRows(row);
        kd.bos.form.events.HyperLinkClickEvent e = new kd.bos.form.events.BillListHyperLinkClickEvent(getBillList(), field, row,
                getCurrentSelectedRowInfo());
        kd.bos.form.events.HyperLinkClickArgs args = new kd.bos.form.events.HyperLinkClickArgs(e);
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin && !args.isCancel()) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        }
        for (kd.bos.form.events.HyperLinkClickListener l : new java.util.ArrayList<>(getBillList().getHyperClickListeners())) {
            l.hyperLinkClick(e);
        }
        if (!args.isCancel() && getBillList().getHyperClickListeners().isEmpty()) {
            // the platform's own answer: the row's record opens
            kd.bos.bill.BillShowParameter show = new kd.bos.bill.BillShowParameter();
            show.setFormId(getEntityId());
            show.setPkId(getCurrentSelectedRowInfo().getPrimaryKeyValue());
            show.setStatus(kd.bos.bill.OperationStatus.EDIT);
            showForm(show);
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return getBillList().getCurrentSelectedRowInfo();
    }

    /** A list's new operation opens its entity's form on a new record, as the platform's list does. */
    @Override
    public void newData() {
        kd.bos.bill.BillShowParameter show = new kd.bos.bill.BillShowParameter();
        show.setFormId(getEntityId());
        showForm(show);
    }

    /** A closed form of the list's own entity may have saved a record: the list shows its rows again. */
    @Override
    protected void childClosed(BaseView child) {
        if (getEntityId().equals(child.getEntityId()) && !(child instanceof ListView) && !isClosed()) {
            getBillList().refreshData();
        }
    }

    /** The list reads and shows its rows again; the selected records stay selected. */
    @Override
    public void updateView() {
        java.util.Set<Object> selected = new java.util.HashSet<>();
        for (ListSelectedRow row : getSelectedRows()) {
            selected.add(row.getPrimaryKeyValue());
        }
        getBillList().refreshData();
        int[] rows = java.util.stream.IntStream.range(0, getBillList().getRows().size())
                .filter(i -> selected.contains(getBillList().getRows().get(i).getPkValue())).toArray();
        if (rows.length > 0) {
            getBillList().selectRows(rows);
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, getSelectedRows());
    }

    /** The list's rows load again once the operation's plug-ins have heard its end (afterDoOperation). */
    @Override
    public OperationResult invokeOperation(String operateKey, ListSelectedRowCollection selected) {
        OperationResult result = super.invokeOperation(operateKey, selected);
        if (refreshAfterOperation) {
            refreshAfterOperation = false;
            getBillList().refreshData();
        }
        return result;
    }

    public void setRefreshAfterOperation() {
        refreshAfterOperation = true;
    }

    @Override
    public java.util.List<String> describe() {
        java.util.List<String> lines = new java.util.ArrayList<>();
        lines.add("list of " + meta.id + " (" + meta.name + ")" + (treeModel.getCurrentNodeId() == null ? "" : ", node " + treeModel.getCurrentNodeId()));
        for (int i = 0; i < getBillList().getRows().size(); i++) {
            lines.add("  [" + i + "] " + BaseView.rowText(getBillList().getRows().get(i)));
        }
        return lines;
    }
}
