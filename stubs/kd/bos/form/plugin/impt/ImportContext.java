// Stand-in for the host platform: what a person chose on the import form (import type, key fields).
package kd.bos.form.plugin.impt;

import java.util.Map;

public class ImportContext {
    private final Map<String, Object> option;

    public ImportContext(Map<String, Object> option) {
        this.option = option;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
