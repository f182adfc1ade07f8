package kd.tmc.fpm.common.enums;

/**
 * 模板维度设置行的来源类型
 */
public enum TemplateDimBDTypeEnum {
    DIM("dim"),
    DETAILPLAN("detailplan");

    private final String value;

    TemplateDimBDTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
