/*
 * Stores per-page values in the distributed sessionless cache region fpm_page_cache, and each
 * entry expires two hours after it was last put. put serializes the value unless it is already a
 * String, writes it under the page-scoped key and adds the bare key to the page's key set. get and
 * getString read that key back. release rebuilds every full key from the set and deletes them,
 * together with the set itself, in one call.
 */
package kd.tmc.fpm.business.cache;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * 页面级缓存的实现：值以 JSON 文本存入共享缓存，键为 fpm.page.页面标识.键；页面的键另记一份，释放时一并删除
 */
public class FpmPageCacheService implements IFpmPageCacheService {
    private static final String REGION = "fpm_page_cache";
    /**
     * 7200 seconds, which is two hours.
     */
    private static final int TIMEOUT_SECONDS = 2 * 60 * 60;

    private final String pageId;

    public FpmPageCacheService(String pageId) {
        this.pageId = pageId;
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    private String fullKey(String key) {
        // For page p1 and key cells this gives fpm.page.p1.cells, so equal keys on different pages
        // never collide.
        return String.format("fpm.page.%s.%s", pageId, key);
    }

    private String keysKey() {
        return fullKey("keys");
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void put(String key, Object value) {
        String text = value instanceof String ? (String) value : FpmSerializeUtil.serialize(value);
        cache().put(fullKey(key), text, TIMEOUT_SECONDS);
        cache().addToSet(keysKey(), new String[]{key});
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        String text = cache().get(fullKey(key));
        if (text == null) {
            return null;
        }
        // put stores strings unserialized, so a String is returned as the raw text instead of
        // being parsed.
        return type == String.class ? type.cast(text) : FpmSerializeUtil.deserialize(text, type);
    }

    @Override
    public String getString(String key) {
        return cache().get(fullKey(key));
    }

    @Override
    public void remove(String key) {
        cache().remove(fullKey(key));
    }

    @Override
    public void release() {
        Set<String> keys = new LinkedHashSet<>();
        // The set holds bare keys, so each one is prefixed again before removal.
        for (String key : cache().getSetValues(keysKey())) {
            keys.add(fullKey(key));
        }
        keys.add(keysKey());
        cache().remove(keys.toArray(new String[0]));
    }
}
