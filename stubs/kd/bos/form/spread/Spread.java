// Stand-in for the host platform: the spreadsheet control of a form. It keeps the cells, merged
// areas, styles, locks and hidden menu items the code sets, and shows a person the sheet.
package kd.bos.form.spread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.form.control.Control;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.form.spread.event.SpreadEventListener;

public class Spread extends Control {
    private int rowCount;
    private int colCount;
    private final Map<String, Object> values = new TreeMap<>();
    private final List<String> spans = new ArrayList<>();
    private final Map<String, Map<String, Object>> styles = new LinkedHashMap<>();
    private final List<String> lockedSheets = new ArrayList<>();
    private final List<String> hiddenMenuItems = new ArrayList<>();

    private final List<SpreadEventListener> listeners = new ArrayList<>();

    private final java.util.Set<Integer> hiddenRows = new java.util.TreeSet<>();
    private final java.util.Set<Integer> hiddenCols = new java.util.TreeSet<>();
    private final Map<String, String> formulas = new TreeMap<>();
    private String statusBar;

    @Override
    public void clearListeners() {
        super.clearListeners();
        listeners.clear();
    }

    public void addSpreadEventListener(SpreadEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private void fire(String method, Map<String, Object> args) {
        for (SpreadEventListener listener : new ArrayList<>(listeners)) {
            listener.spreadEvent(new SpreadEvent(this, method, args));
        }
    }

    /** A person types a value into a cell: the cell shows it and the plug-ins hear of it. */
    public void personEdits(int row, int col, String text) {
        if (lockedSheets.contains("Sheet1")) {
            throw new IllegalStateException("the sheet is locked: cell " + row + "," + col + " cannot be edited");
        }
        if (locked(row, col)) {
            throw new IllegalStateException("cell " + row + "," + col + " is locked");
        }
        Object old = values.get(key(row, col));
        values.put(key(row, col), text);
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("r", row);
        args.put("c", col);
        args.put("oldValue", old);
        args.put("value", text);
        fire("updateValue", args);
    }

    /** Whether a style locks the cell (areas written as B2 or B2:C3). */
    private boolean locked(int row, int col) {
        for (Map.Entry<String, Map<String, Object>> style : styles.entrySet()) {
            if (!Boolean.TRUE.equals(style.getValue().get("locked"))) {
                continue;
            }
            String[] corners = style.getKey().split(":");
            int[] from = position(corners[0]);
            int[] to = position(corners.length > 1 ? corners[1] : corners[0]);
            if (from != null && to != null && row >= from[0] && row <= to[0] && col >= from[1] && col <= to[1]) {
                return true;
            }
        }
        return false;
    }

    /** Row and column of a position like "B2"; null for a whole row or column. */
    private static int[] position(String pos) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("([A-Z]+)(\\d+)").matcher(pos);
        if (!m.matches()) {
            return null;
        }
        int col = 0;
        for (char c : m.group(1).toCharArray()) {
            col = col * 26 + (c - 'A' + 1);
        }
        return new int[] {Integer.parseInt(m.group(2)) - 1, col - 1};
    }

    private final Map<String, List<Object>> choices = new TreeMap<>();

    /** A person types text into a drop-down cell: the form is asked for the matching choices. */
    public void personLooksUp(int row, int col, String text) {
        if (lockedSheets.contains("Sheet1") || locked(row, col)) {
            throw new IllegalStateException("cell " + row + "," + col + " cannot be edited");
        }
        choices.remove(key(row, col));
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("r", row);
        args.put("c", col);
        args.put("value", text);
        fire("lookUpData", args);
    }

    /** The form's answer to a look-up: the choices of the cell, each a list (id or label, number or label, name or key). */
    @SuppressWarnings("unchecked")
    public void setLookupData(Map<String, Object> data) {
        List<Object> offered = data.get("data") == null ? new ArrayList<>() : (List<Object>) data.get("data");
        choices.put(key((Integer) data.get("r"), (Integer) data.get("c")), offered);
    }

    public List<Object> getChoices(int row, int col) {
        return choices.get(key(row, col));
    }

    /** A person picks one of the choices the cell offered last (by any of its values); nothing else can be picked. */
    public void personPicks(int row, int col, String pick) {
        List<Object> offered = choices.get(key(row, col));
        List<?> item = offered == null ? null : offered.stream().map(o -> (List<?>) o)
                .filter(o -> o.stream().anyMatch(v -> pick.equals(String.valueOf(v)))).findFirst().orElse(null);
        if (item == null) {
            throw new IllegalStateException("cannot pick " + pick + " in cell " + row + "," + col + ": not offered");
        }
        choices.remove(key(row, col));
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("r", row);
        args.put("c", col);
        args.put("id", item.get(0));
        args.put("number", item.size() > 1 ? String.valueOf(item.get(1)) : null);
        args.put("name", item.size() > 2 ? String.valueOf(item.get(2)) : null);
        fire("f7ItemFillBack", args);
    }

    /** A person selects the cells from one corner to the other. */
    public void personSelects(int startRow, int startCol, int endRow, int endCol) {
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("startRow", startRow);
        args.put("startCol", startCol);
        args.put("endRow", endRow);
        args.put("endCol", endCol);
        fire("select", args);
    }

    /** A person clicks an item of the context menu. */
    public void personClicksMenu(String item) {
        if (hiddenMenuItems.contains(item) || !menuItems.contains(item)) {
            throw new IllegalStateException("the context menu does not offer " + item);
        }
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("item", item);
        fire("contextMenuClick", args);
    }

    public void setRowsVisible(List<Integer> rows, boolean visible) {
        if (visible) {
            hiddenRows.removeAll(rows);
        } else {
            hiddenRows.addAll(rows);
        }
    }

    public void setColsVisible(List<Integer> cols, boolean visible) {
        if (visible) {
            hiddenCols.removeAll(cols);
        } else {
            hiddenCols.addAll(cols);
        }
    }

    public void setFormula(int row, int col, String formula) {
        formulas.put(key(row, col), formula);
    }

    public String getFormula(int row, int col) {
        return formulas.get(key(row, col));
    }

    public void unlockSheet(String sheet) {
        lockedSheets.remove(sheet);
    }

    private int printed;

    /** Opens the print preview (counted). */
    public void print() {
        printed++;
    }

    public int getPrinted() {
        return printed;
    }

    public void setStatusBar(String text) {
        statusBar = text;
    }

    public String getStatusBar() {
        return statusBar;
    }

    public java.util.Set<Integer> getHiddenRows() {
        return hiddenRows;
    }

    public java.util.Set<Integer> getHiddenCols() {
        return hiddenCols;
    }

    /** Adds the visible context-menu items the form offers. */
    public void showContextMenuItems(List<String> items) {
        hiddenMenuItems.removeAll(items);
        for (String item : items) {
            if (!menuItems.contains(item)) {
                menuItems.add(item);
            }
        }
    }

    private final List<String> menuItems = new ArrayList<>();

    public List<String> getMenuItems() {
        return menuItems;
    }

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
        // deleted rows and columns take their hidden state with them
        hiddenRows.removeAll(rows);
        hiddenCols.removeAll(cols);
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
        if (!hiddenRows.isEmpty() || !hiddenCols.isEmpty()) {
            out.append("\n    hidden rows: ").append(hiddenRows).append(" cols: ").append(hiddenCols);
        }
        if (statusBar != null) {
            out.append("\n    status: ").append(statusBar);
        }
        for (Map.Entry<String, List<Object>> offered : choices.entrySet()) {
            out.append("\n    choices of ").append(offered.getKey()).append(": ").append(offered.getValue());
        }
        return out.toString();
    }
}
