// Stand-in for the host platform: what a list keeps in its page cache, such as its filter mode.
package kd.bos.list;

import java.util.Optional;

import kd.bos.form.IPageCache;

public class ListCache {
    private final IPageCache pageCache;

    public ListCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /** The list's filter mode, when one was chosen. */
    public Optional<Integer> getFilterMode() {
        return Optional.ofNullable(pageCache.get("listFilterMode")).map(Integer::valueOf);
    }
}
