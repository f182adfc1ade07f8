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
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.form.control.events.RefreshNodeEvent;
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

    @Override
    public void clearListeners() {
        super.clearListeners();
        treeNodeClickListeners.clear();
    }

    public void setRootVisible(boolean visible) {
        note("tree " + key + " root " + (visible ? "shown" : "hidden"));
    }

    public void updateNode(TreeNode node) {
        for (int i = 0; i < roots.size(); i++) {
            if (roots.get(i).getId().equals(node.getId())) {
                roots.set(i, node);
            }
        }
    }

    public void deleteAllNodes() {
        roots.clear();
        expanded.clear();
        focus = null;
    }

    public void addNode(TreeNode node) {
        roots.removeIf(old -> old.getId().equals(node.getId()));
        roots.add(node);
        note("tree " + key + ": " + describe(node));
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public void focusNode(TreeNode node) {
        focus = node;
    }

    /** The node with this id, or else whose text is this, anywhere in the tree. */
    public TreeNode getNode(String nodeId) {
        for (TreeNode root : roots) {
            TreeNode found = root.getTreeNode(nodeId, 99);
            if (found != null) {
                return found;
            }
        }
        for (TreeNode root : roots) {
            TreeNode found = byText(root, nodeId);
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

    /** The host's part: a person clicks a node; it gets the focus and the listeners hear of it. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode node = getNode(nodeId);
        if (node != null) {
            focus = node;
        }
        if (view instanceof ITreeListView && ((ITreeListView) view).getTreeModel() != null) {
            ((ITreeListView) view).getTreeModel().setCurrentNodeId(nodeId);
            note("tree " + key + " node clicked: " + (node == null ? nodeId : node.getText()));
        }
        for (TreeNodeClickListener listener : listeners()) {
            listener.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    /** A node is checked (or unchecked); as a click, it focuses the node and shows its rows. */
    public void treeNodeCheck(String parentId, String nodeId, boolean checked) {
        treeNodeClick(parentId, nodeId);
    }

    /** The tree asks the list's plug-ins for the children of a node and shows them under it. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        TreeNode node = getNode(nodeId);
        if (node == null) {
            return;
        }
        RefreshNodeEvent event = new RefreshNodeEvent(this, nodeId);
        for (Object plugin : ((kd.bos.host.FormView) view).plugins()) {
            if (plugin instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) plugin).refreshNode(event);
            }
        }
        if (event.getChildNodes() != null) {
            node.setChildren(new ArrayList<>(event.getChildNodes()));
            note("tree " + key + ": " + describe(roots.isEmpty() ? node : roots.get(0)));
        }
    }

    /** The listeners, and on a tree list its plug-ins. */
    private List<TreeNodeClickListener> listeners() {
        List<TreeNodeClickListener> out = new ArrayList<>(treeNodeClickListeners);
        if (view instanceof ITreeListView && ((ITreeListView) view).getTreeModel() != null) {
            for (Object plugin : ((kd.bos.host.FormView) view).plugins()) {
                if (plugin instanceof AbstractTreeListPlugin && !out.contains(plugin)) {
                    AbstractTreeListPlugin treePlugin = (AbstractTreeListPlugin) plugin;
                    out.add(new TreeNodeClickListener() {
                        @Override
                        public void treeNodeClick(TreeNodeEvent e) {
                            treePlugin.treeNodeClick(e);
                        }
                    });
                }
            }
        }
        return out;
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
