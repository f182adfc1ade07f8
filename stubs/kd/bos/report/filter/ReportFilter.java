// Stand-in for the host platform: the filter panel of a report. Searching runs the report's tree
// query ("reportTree" in the form's metadata) into its tree control and the row query
// ("reportList") into its grid, both with the panel's field values; picking a tree node runs the
// row query again for that node.
package kd.bos.report.filter;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.host.FormView;
import kd.bos.report.ReportList;

public class ReportFilter extends Control {
    /** The host's own listener on the report's tree: a node click lists that node's rows. */
    private TreeView listenedTree;
    private TreeNodeClickListener treeListener;

    public void search() {
        FormView form = (FormView) view;
        ReportQueryParam param = new ReportQueryParam();
        FilterInfo filter = new FilterInfo();
        for (IDataEntityProperty property : form.getModel().getDataEntityType().getProperties()) {
            Object value = form.getModel().getValue(property.getName());
            // an empty multi-select field of the panel filters nothing
            filter.addFilterItem(property.getName(), value instanceof java.util.Collection && ((java.util.Collection<?>) value).isEmpty() ? null : value);
        }
        param.setFilter(filter);
        basedataOfMulFields(form, filter);
        kd.bos.entity.report.ReportCacheManager.getInstance().getCache().setReportQueryParam(form.getPageId(), param);
        for (SearchListener listener : new java.util.ArrayList<>(searchListeners)) {
            listener.search(new kd.bos.report.events.SearchEvent(this, param));
        }
        for (kd.bos.form.plugin.IFormPlugin plugin : form.plugins()) {
            if (plugin instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                ((kd.bos.report.plugin.AbstractReportFormPlugin) plugin).setQueryParam(param);
            }
        }
        String treeClass = form.meta().getString("reportTree");
        if (treeClass != null) {
            TreeView tree = form.getControl(form.meta().getString("reportTreeKey") == null ? "reporttreeap" : form.meta().getString("reportTreeKey"));
            List<TreeNode> nodes = run(() -> ((AbstractReportTreeDataPlugin) newPlugin(treeClass)).query(param, null));
            tree.deleteAllNodes();
            for (TreeNode node : nodes) {
                tree.addNode(node);
            }
            if (treeListener == null) {
                listenedTree = tree;
                treeListener = new TreeNodeClickListener() {
                    @Override
                    public void treeNodeClick(TreeNodeEvent e) {
                        list(form, param, e.getNodeId());
                    }
                };
                tree.addTreeNodeClickListener(treeListener);
            }
        }
        list(form, param, null);
        lists(form, param);
        for (kd.bos.form.plugin.IFormPlugin plugin : form.plugins()) {
            if (plugin instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                ((kd.bos.report.plugin.AbstractReportFormPlugin) plugin).afterQuery(param);
            }
        }
    }

    private final List<SearchListener> searchListeners = new java.util.ArrayList<>();

    public void addSearchListener(SearchListener listener) {
        searchListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        searchListeners.clear();
    }

    /** After the plug-ins registered their listeners again, the host's own listener on the tree stays. */
    public void rewire() {
        if (treeListener != null) {
            listenedTree.addTreeNodeClickListener(treeListener);
        }
    }

    /** A multi-basedata field of the panel is searched with its base data records themselves. */
    private static void basedataOfMulFields(FormView form, FilterInfo filter) {
        for (IDataEntityProperty property : form.getModel().getDataEntityType().getProperties()) {
            kd.bos.entity.report.FilterItemInfo item = filter.getFilterItem(property.getName());
            if (item == null || !(item.getValue() instanceof kd.bos.dataentity.entity.DynamicObjectCollection)) {
                continue;
            }
            kd.bos.dataentity.entity.DynamicObjectCollection rows = (kd.bos.dataentity.entity.DynamicObjectCollection) item.getValue();
            if (rows.isEmpty() || !rows.get(0).values().containsKey("fbasedataid")) {
                continue;
            }
            kd.bos.dataentity.entity.DynamicObjectCollection records = new kd.bos.dataentity.entity.DynamicObjectCollection();
            for (kd.bos.dataentity.entity.DynamicObject row : rows) {
                if (row.get("fbasedataid") instanceof kd.bos.dataentity.entity.DynamicObject) {
                    records.add((kd.bos.dataentity.entity.DynamicObject) row.get("fbasedataid"));
                }
            }
            item.setValue(records);
        }
    }

    /**
     * Reports with several grids ("reportLists": grid key to data plug-in): each plug-in's grouping
     * query is cut into batches of its count and the row query runs once a batch.
     */
    private void lists(FormView form, ReportQueryParam param) {
        java.util.Map<String, String> grids = kd.bos.host.Metadata.map(form.meta(), "reportLists");
        for (java.util.Map.Entry<String, String> grid : grids.entrySet()) {
            AbstractReportListDataPlugin plugin = run(() -> (AbstractReportListDataPlugin) newPlugin(grid.getValue()));
            kd.bos.algo.DataSet groups = plugin.queryBatchBy(param);
            kd.bos.entity.report.ReportBatchQueryInfo batch = (kd.bos.entity.report.ReportBatchQueryInfo) param.byBatchInfo();
            List<kd.bos.algo.Row> rows = groups == null ? new java.util.ArrayList<>() : groups.getRows();
            int size = batch.getCountPerBatch() <= 0 ? Math.max(rows.size(), 1) : batch.getCountPerBatch();
            List<kd.bos.algo.Row> all = new java.util.ArrayList<>();
            for (int from = 0; from == 0 || from < rows.size(); from += size) {
                batch.setCurrentBatch(rows.subList(from, Math.min(rows.size(), from + size)), rows.size() > size);
                all.addAll(run(() -> plugin.query(param, null)).getRows());
            }
            ReportList list = form.getControl(grid.getKey());
            list.show(new kd.bos.algo.DataSet(all));
        }
    }

    private void list(FormView form, ReportQueryParam param, Object arg) {
        String listClass = form.meta().getString("reportList");
        if (listClass == null) {
            return;
        }
        ReportList grid = form.getControl("reportlistap");
        grid.show(run(() -> ((AbstractReportListDataPlugin) newPlugin(listClass)).query(param, arg)));
    }

    private static Object newPlugin(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private interface Query<T> {
        T run() throws Throwable;
    }

    private static <T> T run(Query<T> query) {
        try {
            return query.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /** A person clicks the panel's search button. */
    @Override
    public boolean click() {
        search();
        return true;
    }
}
