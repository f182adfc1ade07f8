// Stand-in for the host platform: the base of plug-ins of a list with a tree.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.CreateTreeListViewEvent;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    /** Called by the host when it builds the list, before the plug-ins' initialize. */
    public void createTreeListView(CreateTreeListViewEvent e) {
    }

    /** Called when a basedata field of the list's filter panel opens its picker. */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    /** A node of the tree was clicked. */
    public void treeNodeClick(TreeNodeEvent e) {
    }

    /** The tree asks for the children of a node. */
    public void refreshNode(RefreshNodeEvent e) {
    }

    /** A button of the tree's own toolbar was clicked. */
    public void treeToolbarClick(EventObject e) {
    }

    public ITreeListView getTreeListView() {
        return getView() instanceof ITreeListView ? (ITreeListView) getView() : null;
    }

    public ITreeModel getTreeModel() {
        ITreeListView treeListView = getTreeListView();
        return treeListView == null ? null : treeListView.getTreeModel();
    }

    /** The node of the tree with this id, or null. */
    public TreeNode getNodeById(Object nodeId) {
        TreeNode root = getTreeModel().getRoot();
        return root == null || nodeId == null ? null : root.getTreeNode(nodeId.toString(), 99);
    }


    public void search(kd.bos.form.control.events.SearchEnterEvent e) {
    }

    /** The host builds the filter the tree's nodes put on the list. */
    public void buildTreeListFilter(kd.bos.list.events.BuildTreeListFilterEvent e) {
    }
}
