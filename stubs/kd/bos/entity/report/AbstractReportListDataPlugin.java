// Stand-in for the host platform: the base of a report's row query; arg is the node picked in the report's tree.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    public abstract DataSet query(ReportQueryParam queryParam, Object arg) throws Throwable;

    /** The grouping rows the host cuts into batches for query; none by default. */
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        return null;
    }
}
