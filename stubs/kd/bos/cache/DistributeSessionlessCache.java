// Stand-in for the host platform: a shared cache of string values and string sets, kept in memory
// per region.
package kd.bos.cache;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DistributeSessionlessCache {
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, Set<String>> sets = new HashMap<>();

    /**
     * timeoutSeconds is ignored, so entries here never expire, unlike the host cache, which drops
     * a key once its timeout passes.
     */
    public synchronized void put(String key, String value, int timeoutSeconds) {
        values.put(key, value);
    }

    public synchronized String get(String key) {
        return values.get(key);
    }

    public synchronized void remove(String key) {
        values.remove(key);
        sets.remove(key);
    }

    public synchronized void remove(String[] keys) {
        for (String key : keys) {
            remove(key);
        }
    }

    public synchronized void addToSet(String key, String[] members) {
        sets.computeIfAbsent(key, k -> new LinkedHashSet<>()).addAll(Arrays.asList(members));
    }

    public synchronized String[] getSetValues(String key) {
        return sets.getOrDefault(key, new LinkedHashSet<>()).toArray(new String[0]);
    }
}
