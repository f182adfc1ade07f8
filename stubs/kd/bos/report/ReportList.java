// Stand-in for the host platform: the grid of a report; its rows are the report data plug-in's
// data set, with the columns the report's row entity declares (a basedata column shows the record).
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.host.FormView;
import kd.bos.host.Metadata;

public class ReportList extends Control {
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    /** Shows the data set's rows, typed by the report's row entity ("rowEntity" in the form's metadata). */
    public void show(DataSet dataSet) {
        rows.clear();
        String rowEntity = ((FormView) view).meta().getString("rowEntity");
        // a report with several grids names the row entity of each ("rowEntities": grid key to entity)
        rowEntity = Metadata.map(((FormView) view).meta(), "rowEntities").getOrDefault(key, rowEntity);
        MainEntityType type = Metadata.entityType(rowEntity == null ? view.getFormId() + "_row" : rowEntity);
        StringBuilder text = new StringBuilder("report rows: " + dataSet.getRows().size());
        for (kd.bos.algo.Row source : dataSet) {
            DynamicObject row = new DynamicObject(type);
            for (String name : source.values().keySet()) {
                row.set(name, source.get(name));
            }
            rows.add(row);
            text.append("\n    ");
            for (String name : row.values().keySet()) {
                text.append(name).append('=').append(FormView.display(row.get(name))).append("  ");
            }
        }
        ((FormView) view).note(text.toString().trim());
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** A person clicks the hyperlink of a column in a row. */
    public void personClicksLink(String field, int row) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, field, row, rows.get(row));
        for (HyperLinkClickListener listener : new ArrayList<>(hyperClickListeners)) {
            listener.hyperLinkClick(event);
        }
    }

    private int[] selectedRows = new int[0];

    /** The host's part: a person selects rows of the grid. */
    public void selectRows(int[] rows) {
        selectedRows = rows.clone();
    }

    public EntryState getEntryState() {
        return new EntryState();
    }

    public ReportModel getReportModel() {
        return new ReportModel();
    }

    /** The selection of the grid. */
    public class EntryState {
        public int[] getSelectedRows() {
            return selectedRows.clone();
        }
    }

    /** The rows the grid shows. */
    public class ReportModel {
        public DynamicObject getRowData(int row) {
            return rows.get(row);
        }
    }
}
