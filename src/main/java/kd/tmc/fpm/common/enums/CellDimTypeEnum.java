/*
 * Tags where a cell sits; it carries no stored code, only the constant.
 */
package kd.tmc.fpm.common.enums;

/**
 * 单元格在表中的位置类别：行维度表头、列维度表头、数据区
 */
public enum CellDimTypeEnum {
    ROWDIMS,
    COLDIMS,
    DATADIMS
}
