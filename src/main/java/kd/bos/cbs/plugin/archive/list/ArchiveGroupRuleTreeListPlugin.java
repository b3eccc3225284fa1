/*
 * Replaces the archive group tree's root node text with a localized label when the tree is
 * initialized, without calling the superclass initializer.
 */
package kd.bos.cbs.plugin.archive.list;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.plugin.StandardTreeListPlugin;

public class ArchiveGroupRuleTreeListPlugin extends StandardTreeListPlugin {
    @Override
    public void initializeTree(EventObject e) {
        TreeNode root = this.getTreeModel().getRoot();
        root.setText(ResManager.loadKDString("归档库分组", "ArchiveGroupRuleTreeListPlugin_0", "bos-cbs-plugin", new Object[0]));
    }
}
