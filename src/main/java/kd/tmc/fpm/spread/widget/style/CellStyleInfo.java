/*
 * A style map whose typed accessors read and write the entries foreColor, backColor and locked.
 * Since it is an ordinary LinkedHashMap, any other entries pass through untouched and insertion
 * order is kept.
 */
package kd.tmc.fpm.spread.widget.style;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 单元格样式：字体色（frc）、底色（bkc）与锁定（l），以样式名到值的映射下发到表格控件
 */
public class CellStyleInfo extends LinkedHashMap<String, Object> {
    private static final String FORE_COLOR = "foreColor";
    private static final String BACK_COLOR = "backColor";
    private static final String LOCKED = "locked";

    public CellStyleInfo() {
    }

    /**
     * Copies the given map's entries; null gives an empty style.
     */
    public CellStyleInfo(Map<String, Object> style) {
        if (style != null) {
            putAll(style);
        }
    }

    /**
     * Casts the stored entry, so a non-string value throws ClassCastException.
     */
    public String getFrc() {
        return (String) get(FORE_COLOR);
    }

    public void setFrc(String frc) {
        put(FORE_COLOR, frc);
    }

    public String getBkc() {
        return (String) get(BACK_COLOR);
    }

    public void setBkc(String bkc) {
        put(BACK_COLOR, bkc);
    }

    /** Whether the cell is locked against typing. */
    public boolean isL() {
        // Only a stored Boolean.TRUE counts; a missing entry or the string "true" reads as
        // unlocked.
        return Boolean.TRUE.equals(get(LOCKED));
    }

    public void setL(boolean l) {
        put(LOCKED, l);
    }
}
