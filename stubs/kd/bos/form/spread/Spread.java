// Stand-in for the host platform: the spreadsheet control of a form. It keeps the cells, merged
// areas, styles, locks and hidden menu items the code sets, and shows a person the sheet.
package kd.bos.form.spread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.form.control.Control;

public class Spread extends Control {
    private int rowCount;
    private int colCount;
    private final Map<String, Object> values = new TreeMap<>();
    private final List<String> spans = new ArrayList<>();
    private final Map<String, Map<String, Object>> styles = new LinkedHashMap<>();
    private final List<String> lockedSheets = new ArrayList<>();
    private final List<String> hiddenMenuItems = new ArrayList<>();

    private static String key(int row, int col) {
        return row + "," + col;
    }

    /** Empties the given rows and columns: their values, merges and styles go. */
    public void clear(List<Integer> rows, List<Integer> cols) {
        for (Integer row : rows) {
            for (Integer col : cols) {
                values.remove(key(row, col));
            }
        }
        spans.clear();
        styles.clear();
        rowCount = 0;
        colCount = 0;
    }

    public void appendRowCols(int rows, int cols) {
        rowCount += rows;
        colCount += cols;
    }

    public void setValue(int row, int col, Object value) {
        values.put(key(row, col), value);
    }

    public Object getValue(int row, int col) {
        return values.get(key(row, col));
    }

    public void setSpan(String area) {
        spans.add(area);
    }

    public void setStyle(String area, Map<String, Object> style) {
        styles.put(area, style);
    }

    public void lockSheet(String sheet) {
        if (!lockedSheets.contains(sheet)) {
            lockedSheets.add(sheet);
        }
    }

    public void hideContextMenuItems(List<String> items) {
        hiddenMenuItems.addAll(items);
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColCount() {
        return colCount;
    }

    public List<String> getSpans() {
        return spans;
    }

    public Map<String, Map<String, Object>> getStyles() {
        return styles;
    }

    public List<String> getLockedSheets() {
        return lockedSheets;
    }

    public List<String> getHiddenMenuItems() {
        return hiddenMenuItems;
    }

    /** The sheet as a person sees it, one line a row, cells separated by " | ". */
    public String render() {
        StringBuilder out = new StringBuilder(rowCount + "x" + colCount);
        for (int row = 0; row < rowCount; row++) {
            out.append("\n    ");
            for (int col = 0; col < colCount; col++) {
                Object value = values.get(key(row, col));
                out.append(col == 0 ? "" : " | ").append(value == null ? "" : value);
            }
        }
        if (!spans.isEmpty()) {
            out.append("\n    merged: ").append(String.join(" ", spans));
        }
        if (!lockedSheets.isEmpty()) {
            out.append("\n    locked: ").append(String.join(" ", lockedSheets));
        }
        return out.toString();
    }
}
