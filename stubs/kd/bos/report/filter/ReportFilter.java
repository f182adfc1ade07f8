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
    private boolean treeListening;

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
        String treeClass = form.meta().getString("reportTree");
        if (treeClass != null) {
            TreeView tree = form.getControl(form.meta().getString("reportTreeKey") == null ? "reporttreeap" : form.meta().getString("reportTreeKey"));
            List<TreeNode> nodes = run(() -> ((AbstractReportTreeDataPlugin) newPlugin(treeClass)).query(param, null));
            tree.deleteAllNodes();
            for (TreeNode node : nodes) {
                tree.addNode(node);
            }
            if (!treeListening) {
                treeListening = true;
                tree.addTreeNodeClickListener(new TreeNodeClickListener() {
                    @Override
                    public void treeNodeClick(TreeNodeEvent e) {
                        list(form, param, e.getNodeId());
                    }
                });
            }
        }
        list(form, param, null);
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

}
