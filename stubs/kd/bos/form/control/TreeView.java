// Stand-in for the host platform: a tree control. It keeps the nodes the code adds, which are
// checked, which is focused, and calls its listeners when a person checks or expands a node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private String focus;

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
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
        put(node);
    }

    public void updateNode(TreeNode node) {
        put(node);
    }

    public void updateNodes(List<TreeNode> list) {
        for (TreeNode node : list) {
            put(node);
        }
    }

    public void deleteNode(String id) {
        nodes.remove(id);
        checked.remove(id);
    }

    public void deleteAllNodes() {
        nodes.clear();
        checked.clear();
    }

    public void expand(String id) {
        TreeNode node = nodes.get(id);
        if (node != null) {
            node.setIsOpened(true);
        }
    }

    public void focusNode(TreeNode node) {
        focus = node == null ? null : node.getId();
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

    public TreeState getTreeState() {
        return new TreeState();
    }

    /** The nodes shown, each with its parent and whether it is checked, for the runner. */
    public String render() {
        StringBuilder out = new StringBuilder();
        for (TreeNode node : nodes.values()) {
            out.append(out.length() == 0 ? "" : ", ").append(checked.contains(node.getId()) ? "[x] " : "[ ] ").append(node.getText())
                    .append(" #").append(node.getId()).append(node.isDisabled() ? " (disabled)" : "");
        }
        return out.toString();
    }

    /**
     * A person ticks (or unticks) the node: its check state flips, the node is focused and the
     * check and click listeners run; a node with unloaded children asks the query listeners first.
     */
    public void personChecks(String id) {
        boolean nowChecked = !checked.contains(id);
        // a node not shown yet is reached by expanding the nodes whose children are still unloaded
        for (int round = 0; !nodes.containsKey(id) && round < 20; round++) {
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
        TreeNode node = nodes.get(id);
        if (node == null) {
            if (view instanceof kd.bos.host.FormView) {
                ((kd.bos.host.FormView) view).note("tree " + key + " shows no node " + id);
            }
            return;
        }
        if (nowChecked) {
            checked.add(id);
        } else {
            checked.remove(id);
        }
        focus = id;
        for (TreeNodeCheckListener listener : new ArrayList<>(checkListeners)) {
            listener.treeNodeCheck(new TreeNodeCheckEvent(this, node.getParentid(), id, nowChecked));
        }
        for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
            listener.treeNodeClick(new TreeNodeEvent(this, node.getParentid(), id));
        }
    }

    /** What the tree reports of its state: the checked (selected) nodes and the focused one. */
    public class TreeState {
        private Map<String, Object> info(String id) {
            TreeNode node = nodes.get(id);
            Map<String, Object> map = new HashMap<>();
            map.put("id", id);
            map.put("parentid", node == null || node.getParentid() == null ? "" : node.getParentid());
            map.put("text", node == null ? "" : node.getText());
            return map;
        }

        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> out = new ArrayList<>();
            for (String id : checked) {
                out.add(info(id));
            }
            return out;
        }

        public List<Map<String, Object>> getSelectedNodes() {
            return getCheckedNodes();
        }

        public List<String> getSelectedNodeId() {
            return new ArrayList<>(checked);
        }

        public Map<String, Object> getFocusNode() {
            return focus == null ? null : info(focus);
        }
    }
}
