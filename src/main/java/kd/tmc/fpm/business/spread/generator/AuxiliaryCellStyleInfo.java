/*
 * Holds the locked flag and background colour taken from a cell's style mark and turns them into
 * the CellStyleInfo the sheet displays; a null colour leaves the style's background unset.
 */
package kd.tmc.fpm.business.spread.generator;

import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * 调整表单元格的辅助样式：是否锁定、底色
 */
public class AuxiliaryCellStyleInfo {
    private boolean locked;
    private String backColor;

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    /** The style the sheet shows: locked and background colour as set. */
    public CellStyleInfo generateStyle() {
        CellStyleInfo style = new CellStyleInfo();
        style.setL(locked);
        if (backColor != null) {
            style.setBkc(backColor);
        }
        return style;
    }
}
