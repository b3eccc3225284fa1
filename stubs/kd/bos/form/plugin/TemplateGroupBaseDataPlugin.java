// Stand-in of the host platform's class kd.bos.form.plugin.TemplateGroupBaseDataPlugin: the base
// of the plug-ins of a basedata list grouped by a tree of groups.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.TreeListView;

public class TemplateGroupBaseDataPlugin extends StandardTreeListPlugin {
    protected TreeListView treeListView;

    @Override
    public void initialize() {
        super.initialize();
        treeListView = (TreeListView) getView();
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void treeToolbarClick(EventObject e) {
    }
}
