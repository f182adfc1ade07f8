/*
 * Lists a template's smart fill settings with their stored values, and looks a setting up from its
 * value.
 */
package kd.tmc.fpm.common.enums;

/**
 * 模板的智能编制取值设置：取值后填充计划数，或只填充计划参考值
 */
public enum TemplateSmartGetValSetEnum {
    FILLPLANAMT("fillplan"),
    REFERENCEVAL("referenceval");

    private final String value;

    TemplateSmartGetValSetEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The setting stored as the value, or null for none. */
    public static TemplateSmartGetValSetEnum get(String value) {
        // Matching is exact and case-sensitive, and a null value matches nothing.
        for (TemplateSmartGetValSetEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
