// Stand-in for the host platform: a text that holds the value of the current locale only.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements Serializable {
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        return new LocaleString(map == null || map.isEmpty() ? null : map.values().iterator().next());
    }

    public static LocaleString fromMap(LocaleString other) {
        return new LocaleString(other == null ? null : other.value);
    }

    /** The text per language: here only the current one. */
    public java.util.Set<java.util.Map.Entry<String, String>> entrySet() {
        java.util.Map<String, String> map = new java.util.LinkedHashMap<>();
        if (value != null) {
            map.put(kd.bos.lang.Lang.get().toString(), value);
        }
        return map.entrySet();
    }

    public String get(String language) {
        return kd.bos.lang.Lang.get().toString().equals(language) ? value : null;
    }

    public void put(String language, String text) {
        if (kd.bos.lang.Lang.get().toString().equals(language)) {
            value = text;
        }
    }

    public String getLocaleValue() {
        return value;
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
