// Stand-in for the host platform: what a bill form is opened with (the record's id, where it edits one).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    private BillOperationStatus billOperationStatus;

    public void setBillStatus(BillOperationStatus billOperationStatus) {
        this.billOperationStatus = billOperationStatus;
    }

    public BillOperationStatus getBillOperationStatus() {
        return billOperationStatus;
    }
}
