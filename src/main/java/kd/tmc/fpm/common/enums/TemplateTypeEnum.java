/*
 * Lists the fixed and detail template types with their stored codes, localized names and a lookup
 * by code.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 模板类型：编码存于模板（fpm_template.templatetype）
 */
public enum TemplateTypeEnum {
    /**
     * The stored codes are FIX and 2 rather than the constant names, so persisted data must be
     * mapped through get or getValue.
     */
    FIXED("FIX"),
    DETAIL("2");

    private final String value;

    TemplateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        switch (this) {
            case FIXED:
                return ResManager.loadKDString("固定报表", "TemplateTypeEnum_0", "tmc-fpm-common");
            case DETAIL:
                return ResManager.loadKDString("明细报表", "TemplateTypeEnum_1", "tmc-fpm-common");
            default:
                return value;
        }
    }

    /** The constant with this value; null for an unknown value. */
    public static TemplateTypeEnum get(String value) {
        // Comparison is exact, and a null code returns null.
        for (TemplateTypeEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
