// Stand-in for the host platform: the base of a report form's plug-ins.
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    private ReportQueryParam queryParam;

    /** The query of the last search. */
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** The host's part: a search ran with this query. */
    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    /** Called by the host after the report's rows were queried. */
    public void afterQuery(ReportQueryParam queryParam) {
    }

    /** Called by the host before it shows the filter text of the report. */
    public void formatDisplayFilterField(kd.bos.report.events.FormatShowFilterEvent evt) {
    }
}
