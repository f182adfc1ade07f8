package kd.tmc.fpm.business.cache;

/**
 * 页面级缓存：按页面标识保存报表的单元格、元数据与数据管理器，页面关闭时释放
 */
public interface IFpmPageCacheService {

    String getPageId();

    /** Keeps the value (serialized) under the key for this page. */
    void put(String key, Object value);

    /** The value kept under the key, or null. */
    <T> T get(String key, Class<T> type);

    /**
     * The stored text without deserializing; null when nothing is kept under the key.
     */
    String getString(String key);

    void remove(String key);

    /** Drops everything kept for this page. */
    void release();
}
