// Stand-in for the host platform: a tree control; it keeps the nodes a plug-in gave it and the node
// a person clicked, and passes the click to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> nodeClickListeners = new ArrayList<>();
    private final List<TreeNode> roots = new ArrayList<>();
    private final TreeState state = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        nodeClickListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        nodeClickListeners.clear();
    }

    public void setRootVisible(boolean visible) {
        state.rootVisible = visible;
    }

    public void deleteAllNodes() {
        roots.clear();
    }

    public void addNode(TreeNode node) {
        roots.removeIf(old -> old.getId().equals(node.getId()));
        roots.add(node);
    }

    public void updateNode(TreeNode node) {
        for (int i = 0; i < roots.size(); i++) {
            if (roots.get(i).getId().equals(node.getId())) {
                roots.set(i, node);
            }
        }
    }

    public void expand(String nodeId) {
        TreeNode node = find(nodeId);
        if (node != null) {
            node.setIsOpened(true);
        }
    }

    public TreeState getTreeState() {
        return state;
    }

    /** The node with this id, or whose text is this, anywhere in the tree. */
    public TreeNode find(String nodeId) {
        for (TreeNode root : roots) {
            TreeNode found = root.getTreeNode(nodeId, 20);
            if (found == null) {
                found = byText(root, nodeId);
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static TreeNode byText(TreeNode node, String text) {
        if (text.equals(node.getText())) {
            return node;
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                TreeNode found = byText(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The host's part: a person clicks a node (by id or by its text). */
    public void clickNode(String nodeId) {
        TreeNode node = find(nodeId);
        if (node == null) {
            ((kd.bos.host.FormView) view).note("tree " + key + " has no node " + nodeId);
            return;
        }
        state.focusNode = new LinkedHashMap<>();
        state.focusNode.put("id", node.getId());
        state.focusNode.put("parentid", node.getParentid());
        state.focusNode.put("text", node.getText());
        TreeNodeEvent event = new TreeNodeEvent(this, node.getParentid(), node.getId());
        for (TreeNodeClickListener listener : new ArrayList<>(nodeClickListeners)) {
            listener.treeNodeClick(event);
        }
    }

    public static class TreeState {
        private boolean rootVisible;
        private Map<String, Object> focusNode;

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }
    }
}
