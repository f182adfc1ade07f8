// Stand-in for the host platform: a text per locale (a map from locale to text); the stand-in runs
// in one locale, zh_CN, whose text is the locale value.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {
    private static final String LOCALE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        if (value != null) {
            put(LOCALE, value);
        }
    }

    /** A copy of the texts; a map without the current locale gives its first text as the locale value. */
    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString out = new LocaleString();
        if (map != null) {
            out.putAll(map);
            if (!out.containsKey(LOCALE) && !map.isEmpty()) {
                out.put(LOCALE, map.values().iterator().next());
            }
        }
        return out;
    }

    public static LocaleString fromMap(LocaleString other) {
        return fromMap((java.util.Map<String, String>) other);
    }

    public String getLocaleValue() {
        return get(LOCALE);
    }

    public void setLocaleValue(String value) {
        put(LOCALE, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
