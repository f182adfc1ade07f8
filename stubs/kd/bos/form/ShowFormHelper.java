// Stand-in for the host platform: builds the parameter that opens an entity's list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String entityId, boolean multiSelect, int showApproved) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityId);
        parameter.setFormId("bos_list");
        parameter.setMultiSelect(multiSelect);
        parameter.setShowApproved(showApproved != 0);
        return parameter;
    }

    public static ListShowParameter createShowListForm(String entityId, boolean multiSelect) {
        return createShowListForm(entityId, multiSelect, 0);
    }
}
