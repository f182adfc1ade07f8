// Stand-in for the host platform: what a report query is run with.
package kd.bos.entity.report;

import java.io.Serializable;

public class ReportQueryParam implements Serializable {
    private FilterInfo filter = new FilterInfo();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    private final java.util.Map<String, Object> customParam = new java.util.HashMap<>();
    private final ReportBatchQueryInfo batchInfo = new ReportBatchQueryInfo();

    /** Values the report's plug-ins hand its data plug-ins with the query. */
    public java.util.Map<String, Object> getCustomParam() {
        return customParam;
    }

    /** How the host cuts the query into batches (set by the data plug-in's grouping query). */
    public IReportBatchQueryInfo byBatchInfo() {
        return batchInfo;
    }
}
