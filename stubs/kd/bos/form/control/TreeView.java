// Stand-in for the host platform: a tree control; it keeps its nodes, the focused node and the
// expanded ones, and a click on a node reaches its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<TreeNode> roots = new ArrayList<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private TreeNode focus;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public void deleteAllNodes() {
        roots.clear();
        expanded.clear();
        focus = null;
    }

    public void addNode(TreeNode node) {
        roots.add(node);
        note("tree " + key + ": " + describe(node));
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public void focusNode(TreeNode node) {
        focus = node;
    }

    public TreeNode getNode(String nodeId) {
        for (TreeNode root : roots) {
            TreeNode found = root.getTreeNode(nodeId, 99);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The host's part: a person clicks a node; it gets the focus and the listeners hear of it. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode node = getNode(nodeId);
        if (node != null) {
            focus = node;
        }
        for (TreeNodeClickListener listener : new ArrayList<>(treeNodeClickListeners)) {
            listener.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    public TreeState getTreeState() {
        return new TreeState();
    }

    private void note(String line) {
        if (view instanceof kd.bos.host.FormView) {
            ((kd.bos.host.FormView) view).note(line);
        }
    }

    private static String describe(TreeNode node) {
        StringBuilder out = new StringBuilder(node.getText() == null ? node.getId() : node.getText());
        if (node.getChildren() != null && !node.getChildren().isEmpty()) {
            out.append(" [");
            for (int i = 0; i < node.getChildren().size(); i++) {
                out.append(i == 0 ? "" : ", ").append(describe(node.getChildren().get(i)));
            }
            out.append("]");
        }
        return out.toString();
    }

    /** What the client reports of the tree: the focused node and the expanded ones. */
    public class TreeState {
        public Map<String, Object> getFocusNode() {
            if (focus == null) {
                return null;
            }
            Map<String, Object> node = new HashMap<>();
            node.put("id", focus.getId());
            node.put("parentid", focus.getParentid());
            node.put("text", focus.getText());
            return node;
        }

        public String getFocusNodeId() {
            return focus == null ? null : focus.getId();
        }

        public List<String> getExpandedNodeIds() {
            return new ArrayList<>(expanded);
        }
    }
}
