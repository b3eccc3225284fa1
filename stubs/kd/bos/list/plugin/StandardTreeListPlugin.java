// Stand-in of the host platform's class kd.bos.list.plugin.StandardTreeListPlugin: the base of a
// tree list's plug-ins, which build the tree and the list filter of each node.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.list.ListView;

public abstract class StandardTreeListPlugin extends AbstractListPlugin {
    public ITreeModel getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }

    public ITreeListView getTreeListView() {
        return ((IListView) getView()).getTreeListView();
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void initializeTree(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }
}
