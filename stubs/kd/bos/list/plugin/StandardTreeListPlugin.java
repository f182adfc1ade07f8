// Stand-in for the host platform: the standard plug-in of a list with a tree. The tree's nodes are
// the list entity's own rows that pass the tree filter, hung on their group field (the "group" of
// the list's metadata, "parent" by default); clicking a node shows the rows under it.
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {
    private List<DynamicObject> groupRows() {
        return Store.query(getView().getEntityId(), getTreeModel().getTreeFilter());
    }

    private String group() {
        return getTreeModel().getGroupProp().getName();
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        boolean root = getTreeModel().getRoot().getId().equals(e.getNodeId());
        List<DynamicObject> rows = groupRows();
        List<Object> ids = new ArrayList<>();
        rows.forEach(row -> ids.add(row.getPkValue()));
        List<TreeNode> children = new ArrayList<>();
        for (DynamicObject row : rows) {
            DynamicObject parent = row.getDynamicObject(group());
            boolean top = parent == null || !ids.contains(parent.getPkValue());
            if (root ? top : !top && parent.getPkValue().toString().equals(e.getNodeId())) {
                children.add(new TreeNode(e.getNodeId().toString(), row.getPkValue().toString(), row.getString("name")));
            }
        }
        e.setChildNodes(children);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        BillList billList = getControl("billlistap");
        List<QFilter> filters = new ArrayList<>();
        if (!getTreeModel().getRoot().getId().equals(e.getNodeId())) {
            filters.add(new QFilter(group(), "=", Long.valueOf(e.getNodeId().toString())));
        }
        billList.setQueryFilterParameter(new FilterParameter(filters, Collections.emptyMap()));
        billList.refresh();
    }
}
