// Stand-in of the host platform's interface kd.bos.list.ITreeListView: the tree of a tree list.
package kd.bos.list;

public interface ITreeListView {
    /** Shows the tree again as its model holds it. */
    void refreshTreeView();
}
