// Stand-in for the host platform: the model of a tree list's tree; its filters narrow the tree's nodes.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    List<QFilter> getTreeFilter();
}
