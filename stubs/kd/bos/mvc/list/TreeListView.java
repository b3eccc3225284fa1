// Stand-in of the host platform's kd.bos.mvc.list.TreeListView: a tree list, with its tree control.
package kd.bos.mvc.list;

import kd.bos.form.control.TreeView;

public interface TreeListView {
    TreeView getTreeView();
}
