/*
 * Lists the four uses of a template (planning, summary, statistics and execution analysis), stored
 * as codes 1 to 4, with localized names and a lookup by code.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 模板用途：编码存于模板（fpm_template.templateuses）
 */
public enum TemplateUsesEnum {
    PLANING("1"),
    SUMMARY("2"),
    STATISTIC("3"),
    ANALYSIS("4");

    private final String value;

    TemplateUsesEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // Every constant has a case, so the raw code is returned only for a constant added without
        // one.
        switch (this) {
            case PLANING:
                return ResManager.loadKDString("计划编制", "TemplateUsesEnum_0", "tmc-fpm-common");
            case SUMMARY:
                return ResManager.loadKDString("计划汇总", "TemplateUsesEnum_1", "tmc-fpm-common");
            case STATISTIC:
                return ResManager.loadKDString("统计分析", "TemplateUsesEnum_2", "tmc-fpm-common");
            case ANALYSIS:
                return ResManager.loadKDString("执行分析", "TemplateUsesEnum_3", "tmc-fpm-common");
            default:
                return value;
        }
    }

    /** The constant with this value; null for an unknown value. */
    public static TemplateUsesEnum getTemplateUse(String value) {
        // The comparison runs on each constant's value, so a null code returns null without
        // throwing.
        for (TemplateUsesEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
