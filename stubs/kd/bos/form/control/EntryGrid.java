// Stand-in for the host platform: the grid of an entry, with its selected rows.
package kd.bos.form.control;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        int count = view.getModel().getEntryRowCount(key);
        this.selectRows = java.util.Arrays.stream(rows).filter(row -> row >= 0 && row < count).toArray();
        if (rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(key, rows[0]);
        }
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
        view.getModel().setEntryCurrentRowIndex(key, focusRow);
    }

    private final java.util.List<kd.bos.form.events.HyperLinkClickListener> hyperListeners = new java.util.ArrayList<>();

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        if (!hyperListeners.contains(listener)) {
            hyperListeners.add(listener);
        }
    }

    private final java.util.List<kd.bos.form.control.events.RowClickEventListener> rowListeners = new java.util.ArrayList<>();

    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener listener) {
        if (!rowListeners.contains(listener)) {
            rowListeners.add(listener);
        }
    }

    /** The host's part: a person clicks the link of a field in a row. */
    public void hyperLinkClick(String fieldName, int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        for (kd.bos.form.events.HyperLinkClickListener listener : new java.util.ArrayList<>(hyperListeners)) {
            listener.hyperLinkClick(new kd.bos.form.events.HyperLinkClickEvent(this, fieldName, row));
        }
    }

    public int getEntryState() {
        return selectRows.length;
    }
}
