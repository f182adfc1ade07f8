/*
 * Wraps one fixed area string such as "A1" or "A1:C2"; toString returns it unchanged, so the area
 * prints as plain text.
 */
package kd.tmc.fpm.spread.widget;

import java.io.Serializable;

/**
 * 单元格区域，如 "A1" 或 "A1:C2"
 */
public class CellArea implements Serializable {
    private final String area;

    public CellArea(String area) {
        this.area = area;
    }

    public String getArea() {
        return area;
    }

    @Override
    public String toString() {
        return area;
    }
}
