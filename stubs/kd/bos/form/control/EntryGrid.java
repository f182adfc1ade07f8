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

    private final java.util.List<kd.bos.form.control.events.RowClickEventListener> rowClickListeners = new java.util.ArrayList<>();

    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    /** A person clicked the selected rows: the row click listeners run. */
    public void fireRowClick() {
        for (kd.bos.form.control.events.RowClickEventListener listener : rowClickListeners) {
            listener.entryRowClick(new kd.bos.form.control.events.RowClickEvent(this, selectRows.length == 0 ? -1 : selectRows[0]));
        }
    }

    /** A person clicks the hyperlink of a cell. */
    public void clickHyperLink(String field, int row) {
        for (kd.bos.form.events.HyperLinkClickListener listener : new java.util.ArrayList<>(hyperListeners)) {
            listener.hyperLinkClick(new kd.bos.form.events.HyperLinkClickEvent(this, field, row));
        }
    }


    /** The editors of the entry's fields, one a column. */
    public java.util.List<Control> getControls() {
        java.util.List<Control> out = new java.util.ArrayList<>();
        kd.bos.entity.property.EntryProp entry = (kd.bos.entity.property.EntryProp) view.getModel().getDataEntityType().getProperty(key);
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : entry.getItemType().getProperties()) {
            out.add(view.getControl(property.getName()));
        }
        return out;
    }

    private final java.util.List<kd.bos.form.events.HyperLinkClickListener> hyperClickListeners = new java.util.ArrayList<>();

    /** A person clicks the hyperlink of a field in a row. */
    public void personClicksLink(String field, int row) {
        kd.bos.form.events.HyperLinkClickEvent event = new kd.bos.form.events.HyperLinkClickEvent(this, field, row,
                view.getModel().getEntryRowEntity(key, row));
        for (kd.bos.form.events.HyperLinkClickListener listener : new java.util.ArrayList<>(hyperClickListeners)) {
            listener.hyperLinkClick(event);
        }
    }

    /** A person clicks a row (after selecting it). */
    public void personClicksRow(int row) {
        for (kd.bos.form.control.events.RowClickEventListener listener : new java.util.ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(new kd.bos.form.control.events.RowClickEvent(this, row));
        }
    }

    private final java.util.Map<String, Object> columnProperties = new java.util.LinkedHashMap<>();

    /** Sets a property of a column (e.g. its "header"); the person sees the new header. */
    public void setColumnProperty(String field, String property, Object value) {
        columnProperties.put(field + "." + property, value);
        if (view instanceof kd.bos.host.FormView) {
            ((kd.bos.host.FormView) view).note("column " + field + " " + property + " = " + value);
        }
    }

    public Object getColumnProperty(String field, String property) {
        return columnProperties.get(field + "." + property);
    }

    public kd.bos.entity.datamodel.IDataModel getModel() {
        return view.getModel();
    }

    /** The server fires a row click, as when a person clicks the row. */
    public void entryRowClick(int row) {
        personClicksRow(row);
    }
}
