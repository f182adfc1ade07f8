// Stand-in for the host platform: a list with a tree of groups beside it.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView {
    ITreeModel getTreeModel();

    TreeView getTreeView();

    void focusRootNode();

    void refreshTreeView();

    void refresh();
}
