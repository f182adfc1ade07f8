// Stand-in for the host platform: the formula editor form (botp_formula). It shows the formula
// passed in ("formula", a formula JSON), lets a person write the expression (expression) from the
// field tree (tv_fields), and on OK (btnok) returns the formula JSON to its opener and closes.
package kd.bos.designer.botp;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormulaEdit extends AbstractFormPlugin implements TreeNodeClickListener {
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
            getModel().setValue("expression", SerializationUtils.fromJsonString(formula, CRFormula.class).getExpression());
        }
    }

    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            CRFormula formula = new CRFormula();
            Object expression = getModel().getValue("expression");
            formula.setExpression(expression == null ? "" : expression.toString());
            formula.setExprDesc(formula.getExpression());
            getView().returnDataToParent(SerializationUtils.toJsonString(formula));
            getView().close();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        FormulaEditHelper.insertExpression(getView(), "tv_fields", "expression", e.getNodeId().toString());
    }
}
