// Replacement for the platform's base library: the base of the product line's bill list plug-ins.
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcBillBaseList extends AbstractTmcListPlugin {


    /** The ids of the selected list rows, in selection order. */
    protected List<Long> getSelectedIdList() {
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow row : getSelectedRows()) {
            ids.add(Long.valueOf(row.getPrimaryKeyValue().toString()));
        }
        return ids;
    }

    /** The id of the first selected row; null when nothing is selected. */
    protected Long getSelectedId() {
        List<Long> ids = getSelectedIdList();
        return ids.isEmpty() ? null : ids.get(0);
    }
}
