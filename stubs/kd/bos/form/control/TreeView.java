// Stand-in for the host platform: a tree control; it keeps its nodes, the focused node, the checked
// and the expanded ones. A click on a node reaches its listeners (and, beside a tree list, the
// list's plug-ins); a node's children are asked of the query listeners and the tree list's plug-ins.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;

/**
 * Keeps the added root nodes plus a flat id index of every node put in, and tracks the focused,
 * checked and expanded ids that TreeState reports. getNode looks a node up by id among the roots,
 * then in the index, and otherwise falls back to a match on its text. A click sets the focus, then
 * runs the registered click listeners and, when the view is a tree list with a tree model, each
 * AbstractTreeListPlugin's treeNodeClick. personChecks first reaches a node not yet present by
 * clearing the nodes whose child list is empty and asking the query listeners for their children,
 * for at most 20 rounds. It then flips the check state, focuses the node and runs the check
 * listeners before the click listeners. queryTreeNodeChildren asks the query listeners and then
 * each AbstractTreeListPlugin's refreshNode, and only children set on the RefreshNodeEvent replace
 * the node's list.
 */
public class TreeView extends Control {
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNode> roots = new ArrayList<>();
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private TreeNode focus;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        treeNodeClickListeners.clear();
    }

    public void setRootVisible(boolean visible) {
        note("tree " + key + " root " + (visible ? "shown" : "hidden"));
    }

    private void put(TreeNode node) {
        nodes.put(node.getId(), node);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                put(child);
            }
        }
    }

    public void addNode(TreeNode node) {
        roots.removeIf(old -> old.getId().equals(node.getId()));
        roots.add(node);
        put(node);
        note("tree " + key + ": " + describe(node));
    }

    public void updateNode(TreeNode node) {
        for (int i = 0; i < roots.size(); i++) {
            if (roots.get(i).getId().equals(node.getId())) {
                roots.set(i, node);
            }
        }
        put(node);
    }

    public void updateNodes(List<TreeNode> list) {
        for (TreeNode node : list) {
            updateNode(node);
        }
    }

    public void deleteNode(String id) {
        nodes.remove(id);
        checked.remove(id);
        roots.removeIf(root -> root.getId().equals(id));
        for (TreeNode root : roots) {
            root.deleteChildNode(id);
        }
    }

    public void deleteAllNodes() {
        roots.clear();
        nodes.clear();
        checked.clear();
        expanded.clear();
        focus = null;
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
        TreeNode node = getNode(nodeId);
        if (node != null) {
            node.setIsOpened(true);
        }
    }

    public void focusNode(TreeNode node) {
        focus = node;
    }

    public void checkNodes(List<TreeNode> list) {
        for (TreeNode node : list) {
            if (node != null) {
                checked.add(node.getId());
            }
        }
    }

    public void uncheckNodes(List<String> ids) {
        checked.removeAll(ids);
    }

    public void unCheckNodeWithoutChild(String id) {
        checked.remove(id);
    }

    /** The node with this id, or else whose text is this, anywhere in the tree. */
    public TreeNode getNode(String nodeId) {
        for (TreeNode root : roots) {
            TreeNode found = root.getTreeNode(nodeId, 99);
            if (found != null) {
                return found;
            }
        }
        if (nodes.containsKey(nodeId)) {
            return nodes.get(nodeId);
        }
        for (TreeNode root : roots) {
            TreeNode found = byText(root, nodeId);
            if (found != null) {
                return found;
            }
        }
        for (TreeNode node : nodes.values()) {
            if (nodeId.equals(node.getText())) {
                return node;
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
    public void treeNodeCheck(String parentId, String nodeId, boolean checkedNow) {
        treeNodeClick(parentId, nodeId);
    }

    /**
     * A person ticks (or unticks) a node: its check state flips, it gets the focus and the check
     * and click listeners run; a node not shown yet is reached by loading the unloaded children.
     */
    public void personChecks(String id) {
        for (int round = 0; getNode(id) == null && round < 20; round++) {
            List<TreeNode> unloaded = new ArrayList<>();
            for (TreeNode shown : nodes.values()) {
                if (shown.getChildren() != null && shown.getChildren().isEmpty()) {
                    unloaded.add(shown);
                }
            }
            if (unloaded.isEmpty()) {
                break;
            }
            for (TreeNode shown : unloaded) {
                shown.setChildren(null);
                for (TreeNodeQueryListener listener : queryListeners) {
                    listener.queryTreeNodeChildren(new TreeNodeEvent(this, shown.getParentid(), shown.getId()));
                }
            }
        }
        TreeNode node = getNode(id);
        if (node == null) {
            note("tree " + key + " shows no node " + id);
            return;
        }
        boolean nowChecked = checked.add(node.getId());
        if (!nowChecked) {
            checked.remove(node.getId());
        }
        focus = node;
        for (TreeNodeCheckListener listener : new ArrayList<>(checkListeners)) {
            listener.treeNodeCheck(new TreeNodeCheckEvent(this, node.getParentid(), node.getId(), nowChecked));
        }
        for (TreeNodeClickListener listener : new ArrayList<>(treeNodeClickListeners)) {
            listener.treeNodeClick(new TreeNodeEvent(this, node.getParentid(), node.getId()));
        }
    }

    /** The tree asks the query listeners and the tree list's plug-ins for the children of a node. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        TreeNode node = getNode(nodeId);
        if (node == null) {
            return;
        }
        for (TreeNodeQueryListener listener : queryListeners) {
            listener.queryTreeNodeChildren(new TreeNodeEvent(this, parentId, nodeId));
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

    /** The nodes the code put in the tree, checked or not, for the runner. */
    public String render() {
        StringBuilder out = new StringBuilder();
        for (TreeNode node : nodes.values()) {
            out.append(out.length() == 0 ? "" : ", ").append(checked.contains(node.getId()) ? "[x] " : "[ ] ").append(node.getText())
                    .append(" #").append(node.getId()).append(node.isDisabled() ? " (disabled)" : "");
        }
        return out.toString();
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

    /** What the client reports of the tree: the focused node, the checked and the expanded ones. */
    public class TreeState {
        private Map<String, Object> info(TreeNode node) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", node.getId());
            map.put("parentid", node.getParentid() == null ? "" : node.getParentid());
            map.put("text", node.getText() == null ? "" : node.getText());
            return map;
        }

        public Map<String, Object> getFocusNode() {
            return focus == null ? null : info(focus);
        }

        public String getFocusNodeId() {
            return focus == null ? null : focus.getId();
        }

        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> out = new ArrayList<>();
            for (String id : checked) {
                TreeNode node = getNode(id);
                if (node != null) {
                    out.add(info(node));
                }
            }
            return out;
        }

        public List<Map<String, Object>> getSelectedNodes() {
            return getCheckedNodes();
        }

        public List<String> getSelectedNodeId() {
            return new ArrayList<>(checked);
        }

        public List<String> getExpandedNodeIds() {
            return new ArrayList<>(expanded);
        }
    }
}
