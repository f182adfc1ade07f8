// Stand-in for the host platform: the account and timeout of page cache keys.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {
    /** Page cache entries live as long as a page session: two hours. */
    private static final int PAGE_CACHE_TIMEOUT = 7200;

    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }

    public static int getPageCacheKeyTimeout() {
        return PAGE_CACHE_TIMEOUT;
    }
}
