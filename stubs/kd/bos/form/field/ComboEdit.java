// Stand-in for the host platform: the editor of a combo field, with the items the code sets.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = new ArrayList<>(items);
        if (view instanceof kd.bos.host.FormView) {
            ((kd.bos.host.FormView) view).note("combo " + key + " items: " + items.stream()
                    .map(i -> i.getValue() + "=" + i.getCaption()).collect(Collectors.joining(", ")));
        }
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
