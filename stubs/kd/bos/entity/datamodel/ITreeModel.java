// Stand-in for the host platform: the model of a tree list's tree: its root, the node now
// clicked, the field the list rows hang on, and filters that narrow the tree's nodes.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    List<QFilter> getTreeFilter();

    TreeNode getRoot();

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    GroupProp getGroupProp();
}
