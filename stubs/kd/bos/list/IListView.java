// Stand-in for the host platform: what a plug-in sees of a list form.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    ListSelectedRowCollection getCurrentListAllRowCollection();

    String getBillFormId();

    void refresh();

    void clearSelection();

    Object getFocusRowPkId();

    ListSelectedRow getCurrentSelectedRowInfo();
}
