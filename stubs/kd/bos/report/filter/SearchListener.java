// Stand-in for the host platform: told of each search of a report's filter panel before it runs.
package kd.bos.report.filter;

import kd.bos.report.events.SearchEvent;

public interface SearchListener {
    void search(SearchEvent event);
}
