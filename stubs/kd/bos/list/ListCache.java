// Stand-in for the host platform: what a list keeps in its page cache (the filter mode chosen).
package kd.bos.list;

import java.util.Optional;

import kd.bos.form.IPageCache;

public class ListCache {
    private final IPageCache pageCache;

    public ListCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public Optional<Object> getFilterMode() {
        String mode = pageCache.get("filtermode");
        return mode == null ? Optional.empty() : Optional.of(Integer.valueOf(mode));
    }
}
