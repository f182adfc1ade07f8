// Stand-in for the host platform: the cache of report pages' last queries, by page id.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportCacheManager {
    private static final ReportCacheManager INSTANCE = new ReportCacheManager();
    private final ReportCache cache = new ReportCache();

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }

    public ReportCache getCache() {
        return cache;
    }

    /** The query each report page searched with last. */
    public static class ReportCache {
        private final Map<String, ReportQueryParam> params = new HashMap<>();

        public ReportQueryParam getReportQueryParam(String pageId) {
            return params.get(pageId);
        }

        public void setReportQueryParam(String pageId, ReportQueryParam param) {
            params.put(pageId, param);
        }
    }
}
