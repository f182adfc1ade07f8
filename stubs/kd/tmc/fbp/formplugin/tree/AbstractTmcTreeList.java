// Replacement for the platform's base library (kd.tmc.fbp): a tree list whose tree is built by the
// plug-in: it names the node types, hands the children of a node, says which are leaves and which
// list filter a node stands for; a click on a node shows the rows of that filter.
package kd.tmc.fbp.formplugin.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.property.TmcTreeNodeProp;
import kd.tmc.fbp.common.property.TmcTreeNodeRefProp;
import kd.tmc.fbp.common.property.TmcTreeNodeTypeProp;

public abstract class AbstractTmcTreeList extends StandardTreeListPlugin {
    protected abstract List<TmcTreeNodeTypeProp> getTreeNodeTypeList();

    protected abstract List<TmcTreeNodeRefProp> loadTreeNodeList(TmcTreeNodeProp treenodeprop);

    protected abstract QFilter getBillListFilter(TmcTreeNodeProp treenodeprop);

    protected boolean getNodeIsLeaf(TmcTreeNodeRefProp nodeRefModel) {
        return nodeRefModel.getNodeType().getLeafMode() == TmcTreeNodeTypeProp.LeafMode.LEAF;
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        TreeNode node = getNodeById(e.getNodeId());
        TmcTreeNodeProp prop = new TmcTreeNodeProp(node, getTreeModel().getRoot(), getTreeNodeTypeList());
        List<TreeNode> children = new ArrayList<>();
        for (TmcTreeNodeRefProp child : loadTreeNodeList(prop)) {
            children.add(new TreeNode(e.getNodeId().toString(), TmcTreeNodeProp.childId(e.getNodeId().toString(), child),
                    child.getNodeName(), getNodeIsLeaf(child)));
        }
        e.setChildNodes(children);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        TmcTreeNodeProp prop = new TmcTreeNodeProp(getNodeById(e.getNodeId()), getTreeModel().getRoot(), getTreeNodeTypeList());
        QFilter filter = getBillListFilter(prop);
        BillList billList = getControl("billlistap");
        billList.setQueryFilterParameter(new FilterParameter(filter == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(filter)),
                Collections.emptyMap()));
        billList.refresh();
    }
}
