/*
 * Maps the stored template-use codes "1" to "4" to constants, gives each a localized name, and
 * maps a code back through the shared ITypeEnum lookup.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 模板用途
 */
public enum TemplateUseType implements ITypeEnum {
    PLANING("1"),
    SUMMARY("2"),
    STATISTIC("3"),
    ANALYSIS("4");

    private final String number;

    TemplateUseType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        // Every current constant has a case, with keys _0 to _3 one below the codes. The default
        // branch, which returns the raw code, only runs for a constant added without a case.
        switch (this) {
            case PLANING:
                return ResManager.loadKDString("计划编制", "TemplateUseType_0", "tmc-fpm-business");
            case SUMMARY:
                return ResManager.loadKDString("计划汇总", "TemplateUseType_1", "tmc-fpm-business");
            case STATISTIC:
                return ResManager.loadKDString("统计分析", "TemplateUseType_2", "tmc-fpm-business");
            case ANALYSIS:
                return ResManager.loadKDString("执行分析", "TemplateUseType_3", "tmc-fpm-business");
            default:
                return number;
        }
    }

    /** The constant with this number; null for an unknown number. */
    public static TemplateUseType getByNumber(String number) {
        return ITypeEnum.getByNumber(number, TemplateUseType.class);
    }
}
