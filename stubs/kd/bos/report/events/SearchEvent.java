// Stand-in for the host platform: a search of a report's filter panel, with the query it runs.
package kd.bos.report.events;

import java.util.EventObject;

import kd.bos.entity.report.ReportQueryParam;

public class SearchEvent extends EventObject {
    private final ReportQueryParam param;

    public SearchEvent(Object source, ReportQueryParam param) {
        super(source);
        this.param = param;
    }

    public ReportQueryParam getRepotParam() {
        return param;
    }
}
