// Stand-in of the host platform's class kd.bos.form.control.TreeView: a tree control and its state.
package kd.bos.form.control;

import java.util.Map;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();

    public TreeState getTreeState() {
        return treeState;
    }

    /** The tree's state: the focused node as the client sends it (id, text, parentid, isParent). */
    public static class TreeState {
        private Map<String, Object> focusNode;

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public void setFocusNode(Map<String, Object> focusNode) {
            this.focusNode = focusNode;
        }
    }
}
