// Stand-in for the host platform: a bill's status field, a combo whose items are the bill's statuses.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BillStatusProp extends ComboProp {

    public BillStatusProp(String name) {
        super(name);
    }

    public List<StatusItemPro> getStatusItems() {
        List<StatusItemPro> out = new ArrayList<>();
        for (Map.Entry<String, String> item : getItems().entrySet()) {
            out.add(new StatusItemPro(item.getKey(), item.getValue()));
        }
        return out;
    }

    /** One status: its key and the name a person reads. */
    public static class StatusItemPro {
        private final String statusKey;
        private final String statusName;

        public StatusItemPro(String statusKey, String statusName) {
            this.statusKey = statusKey;
            this.statusName = statusName;
        }

        public String getStatusKey() {
            return statusKey;
        }

        public kd.bos.dataentity.entity.LocaleString getStatusName() {
            return new kd.bos.dataentity.entity.LocaleString(statusName);
        }
    }
}
