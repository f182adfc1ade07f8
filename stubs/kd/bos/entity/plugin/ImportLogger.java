// Stand-in for the host platform: the log of a file import, one line per row that a plug-in or the save reports.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final List<String> lines = new ArrayList<>();
    private int row;
    private String message;

    public ImportLogger log(Integer row, String message) {
        this.row = row;
        this.message = message;
        return this;
    }

    public ImportLogger fail() {
        lines.add("row " + row + " failed: " + message);
        return this;
    }

    public ImportLogger success() {
        lines.add("row " + row + " imported" + (message == null || message.isEmpty() ? "" : ": " + message));
        return this;
    }

    /** What the import form shows when the import ends (stand-in helper). */
    public List<String> lines() {
        return lines;
    }
}
