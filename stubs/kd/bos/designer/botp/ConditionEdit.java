// Stand-in for the host platform: the condition editor form. It shows the condition passed in
// ("formula", a condition JSON), lets a person write the expression (fexpression) from the field tree
// (tv_fields), and on OK (btnok) returns the condition JSON to its opener and closes.
package kd.bos.designer.botp;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ConditionEdit extends AbstractFormPlugin implements TreeNodeClickListener {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
        ((TreeView) getView().getControl("tv_fields")).addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String nodes = (String) getView().getFormShowParameter().getCustomParam("treenodes");
        if (nodes != null && !nodes.isEmpty()) {
            ((TreeView) getView().getControl("tv_fields")).addNode(SerializationUtils.fromJsonString(nodes, TreeNode.class));
        }
        String formula = (String) getView().getFormShowParameter().getCustomParam("formula");
        if (formula != null && !formula.isEmpty()) {
            getModel().setValue("fexpression", SerializationUtils.fromJsonString(formula, CRCondition.class).getExpression());
        }
    }

    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            CRCondition condition = new CRCondition();
            Object expression = getModel().getValue("fexpression");
            condition.setExpression(expression == null ? "" : expression.toString());
            condition.setExprTran(condition.getExpression());
            getView().returnDataToParent(SerializationUtils.toJsonString(condition));
            getView().close();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        FormulaEditHelper.insertExpression(getView(), "tv_fields", "fexpression", e.getNodeId().toString());
    }
}
