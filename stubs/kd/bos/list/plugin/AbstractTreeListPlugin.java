// Stand-in for the host platform: the base of plug-ins of a list with a tree.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ITreeModel;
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

    public ITreeListView getTreeListView() {
        return getView() instanceof ITreeListView ? (ITreeListView) getView() : null;
    }

    public ITreeModel getTreeModel() {
        ITreeListView treeListView = getTreeListView();
        return treeListView == null ? null : treeListView.getTreeModel();
    }

    public void treeNodeClick(kd.bos.form.control.events.TreeNodeEvent e) {
    }

    public void search(kd.bos.form.control.events.SearchEnterEvent e) {
    }
}
