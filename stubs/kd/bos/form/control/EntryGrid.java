// Stand-in for the host platform: the grid of an entry, with its selected rows.
package kd.bos.form.control;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final java.util.List<kd.bos.form.events.HyperLinkClickListener> hyperListeners = new java.util.ArrayList<>();

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        hyperListeners.clear();
    }

    public java.util.List<kd.bos.form.events.HyperLinkClickListener> getHyperListeners() {
        return hyperListeners;
    }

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

    public int getEntryState() {
        return selectRows.length;
    }
}
