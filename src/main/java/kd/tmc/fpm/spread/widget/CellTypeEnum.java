package kd.tmc.fpm.spread.widget;

/**
 * 表格单元格的类型：维度表头、金额、文本，以及下拉类控件（基础资料 F7、下拉框、多类型）
 */
public enum CellTypeEnum {
    DIMENSION,
    AMOUNT,
    TEXT,
    F7WIDGET,
    DOWNBOXWIDGET,
    /**
     * A new picker type must also be added to isWidget.
     */
    MUTITYPEWIDGET;

    /** True for the cells a person picks a value in rather than types it. */
    public boolean isWidget() {
        return this == F7WIDGET || this == DOWNBOXWIDGET || this == MUTITYPEWIDGET;
    }
}
