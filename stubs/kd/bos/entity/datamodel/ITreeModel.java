// Stand-in of the host platform's interface kd.bos.entity.datamodel.ITreeModel: the tree of a tree list.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    /** Whether the tree shows its root node. */
    void setRootVisable(boolean visible);
}
