/*
 * Gives each custom column its stored code through getCode; no lookup from a code back to a
 * constant is provided here.
 */
package kd.tmc.fpm.common.enums;

/**
 * 非主维度关联的自定义列（fpm_dimension.dimensionrel）：一个体系最多三个，依次为 custom1、custom2、custom3
 */
public enum DimensionRelEnum {
    CUSTOM_1("custom1"),
    CUSTOM_2("custom2"),
    CUSTOM_3("custom3");

    private final String code;

    DimensionRelEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
