// Stand-in for the host platform: inserts a clicked field node into an expression field.
package kd.bos.designer.botp;

import kd.bos.form.IFormView;

public class FormulaEditHelper {
    public static void insertExpression(IFormView view, String treeKey, String expressionField, String nodeId) {
        Object current = view.getModel().getValue(expressionField);
        view.getModel().setValue(expressionField, (current == null ? "" : current.toString()) + nodeId);
    }
}
