/*
 * Provides short builders. arraylist copies its varargs into a growable list. map starts a KvMap,
 * whose kv puts an entry and returns the same map so that calls can be chained.
 */
package kd.tmc.fpm.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * 集合的简便构造：列表与可链式添加的键值表（如图表的样式属性）
 */
public class CollectionBuildUtil {

    @SafeVarargs
    public static <T> ArrayList<T> arraylist(T... items) {
        // Arrays.asList alone returns a fixed-size list; copying it into an ArrayList lets callers
        // add and remove elements.
        return new ArrayList<>(Arrays.asList(items));
    }

    public static <K, V> KvMap<K, V> map() {
        return new KvMap<>();
    }

    public static <K, V> KvMap<K, V> map(K key, V value) {
        return new KvMap<K, V>().kv(key, value);
    }

    /** 按加入次序保存键值、可链式添加的表 */
    public static class KvMap<K, V> extends LinkedHashMap<K, V> {
        private static final long serialVersionUID = 1L;

        public KvMap<K, V> kv(K key, V value) {
            put(key, value);
            return this;
        }
    }
}
