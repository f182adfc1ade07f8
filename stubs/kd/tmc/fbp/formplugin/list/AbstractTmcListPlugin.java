// Replacement for the platform's base library: the base of the product line's list plug-ins.
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Values;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcListPlugin extends AbstractListPlugin {
    /** The ids of the selected rows, each once. */
    protected List<Long> getSelectedIdList() {
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow row : getSelectedRows()) {
            long id = Values.toLong(row.getPrimaryKeyValue());
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
