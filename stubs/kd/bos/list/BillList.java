// Stand-in for the host platform: the grid of a list form; it shows the list view's rows, with the
// query filter a plug-in gave it, its hyperlink, bind and data-provider listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickListener;

public class BillList extends Control {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<BeforeBindDataListener> beforeBindDataListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> createListDataProviderListeners = new ArrayList<>();
    private FilterParameter queryFilterParameter = new FilterParameter(null, null);
    private boolean showDisabledData = true;
    private ControlContext context = new ControlContext();

    public ControlContext getContext() {
        return context;
    }

    public void setContext(ControlContext context) {
        this.context = context;
    }

    private IListView list() {
        return (IListView) view;
    }

    public void addBeforeBindDataListener(BeforeBindDataListener listener) {
        beforeBindDataListeners.add(listener);
    }

    public List<BeforeBindDataListener> getBeforeBindDataListeners() {
        return beforeBindDataListeners;
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        createListDataProviderListeners.add(listener);
    }

    public List<CreateListDataProviderListener> getCreateListDataProviderListeners() {
        return createListDataProviderListeners;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = list().getSelectedRows();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        hyperListeners.clear();
    }

    public List<HyperLinkClickListener> getHyperListeners() {
        return hyperListeners;
    }

    public Object getFocusRowPkId() {
        return list().getFocusRowPkId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public void setQueryFilterParameter(FilterParameter queryFilterParameter) {
        this.queryFilterParameter = queryFilterParameter;
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void setShowDisabledData(boolean showDisabledData) {
        this.showDisabledData = showDisabledData;
    }

    public boolean isShowDisabledData() {
        return showDisabledData;
    }

    public void clearEntryState() {
        list().clearSelection();
    }

    public void clearSelection() {
        list().clearSelection();
    }

    public void refresh() {
        list().refresh();
    }

    public interface CreateListDataProviderListener {
        void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args);
    }

    private FilterParameter filterParameter = new FilterParameter(null, null);

    /** The list's own filter (set by its opener or the tree node). */
    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    /** The filter the person chose in the filter panel. */
    public FilterParameter getClientQueryFilterParameter() {
        return context.getClientQueryFilterParameter();
    }
}
