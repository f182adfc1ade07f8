// Stand-in for the host platform: the tree beside a tree list: its root, the clicked node, the
// group field of the list's rows ("group" in the list's metadata, "parent" by default) and the
// filters that narrow the tree.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

final class TreeListModel implements ITreeModel {
    private final List<QFilter> treeFilter = new ArrayList<>();
    private final TreeNode root;
    private final GroupProp groupProp;
    private Object currentNodeId;

    TreeListModel(String caption, String group) {
        root = new TreeNode(null, "root", caption);
        groupProp = new GroupProp(group);
    }

    @Override
    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    @Override
    public GroupProp getGroupProp() {
        return groupProp;
    }
}
