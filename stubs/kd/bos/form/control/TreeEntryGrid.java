// Stand-in for the host platform: an entry grid shown as a tree (rows point at their parent row
// through "parentid"); it keeps which rows are expanded.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class TreeEntryGrid extends EntryGrid {
    private final List<String> expandNodes = new ArrayList<>();
    private boolean collapse;

    public List<String> getExpandNodes() {
        return new ArrayList<>(expandNodes);
    }

    /** All rows of the entry are already in the model, so loading a row's children only expands it. */
    public void loadChildrenData(Map<String, Object> row) {
        expandNodes.add(String.valueOf(row.get("id")));
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
        expandNodes.clear();
    }

    public boolean isCollapse() {
        return collapse;
    }

    public void expandOne(int[] rows) {
        List<DynamicObject> entry = view.getModel().getEntryEntity(key);
        for (int row : rows) {
            if (row >= 0 && row < entry.size()) {
                expandNodes.add(entry.get(row).getString("id"));
            }
        }
    }
}
