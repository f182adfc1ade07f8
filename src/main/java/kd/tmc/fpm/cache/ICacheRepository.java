/*
 * Contract for page caches: builds keys from page ID, mark and index, writes entries, and releases
 * them.
 */
package kd.tmc.fpm.cache;

public interface ICacheRepository {
    default String getRedisKey(String pageId, String inx, String mark) {
        return String.format("fpm.page.%s.%s.%s.cache", pageId, mark, inx);
    }

    void setRedisCache(String redisKey, String data);


    /**
     * 释放缓存
     */
    void destroy();
}
