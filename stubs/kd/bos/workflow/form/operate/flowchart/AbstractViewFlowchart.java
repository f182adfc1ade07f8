// Stand-in for the host platform: shows the workflow chart of a bill (the view notes it).
package kd.bos.workflow.form.operate.flowchart;

import kd.bos.form.IFormView;

public class AbstractViewFlowchart {
    private Object billId;
    private String billIdField;
    private String entityName;

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    public void setBillIdField(String billIdField) {
        this.billIdField = billIdField;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void showFlowchart(IFormView view) {
        view.showTipNotification("flowchart of " + entityName + " " + billIdField + "=" + billId);
    }
}
