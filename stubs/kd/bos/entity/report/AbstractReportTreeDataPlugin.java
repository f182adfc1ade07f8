// Stand-in for the host platform: the base of a report's tree query.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public abstract class AbstractReportTreeDataPlugin {
    public abstract List<TreeNode> query(ReportQueryParam queryParam, String arg) throws Throwable;
}
