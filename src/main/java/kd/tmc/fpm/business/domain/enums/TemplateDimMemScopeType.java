/*
 * Maps the stored member-scope codes "1" to "4" to constants and gives each a localized name.
 * getByNumber turns a stored code back into a constant through the shared ITypeEnum lookup.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 模板维度成员范围类型（memberscope）
 */
public enum TemplateDimMemScopeType implements ITypeEnum {
    FIXED_MEMBER("1"),
    SELECT_WHEN_VIEWING("2"),
    DIRECT_SUB_LEVEL("3"),
    SUM_NODE_THIS_LEVEL("4");

    private final String number;

    TemplateDimMemScopeType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        // Every current constant has a case, and the resource key suffixes 0 to 3 run one below
        // the codes "1" to "4". The default branch, which returns the raw code, only runs for a
        // constant added without a case.
        switch (this) {
            case FIXED_MEMBER:
                return ResManager.loadKDString("固定成员", "TemplateDimMemScopeType_0", "tmc-fpm-business");
            case SELECT_WHEN_VIEWING:
                return ResManager.loadKDString("编报时选择", "TemplateDimMemScopeType_1", "tmc-fpm-business");
            case DIRECT_SUB_LEVEL:
                return ResManager.loadKDString("直接下级", "TemplateDimMemScopeType_2", "tmc-fpm-business");
            case SUM_NODE_THIS_LEVEL:
                return ResManager.loadKDString("汇总节点本级", "TemplateDimMemScopeType_3", "tmc-fpm-business");
            default:
                return number;
        }
    }

    /** The constant with this number; null for an unknown number. */
    public static TemplateDimMemScopeType getByNumber(String number) {
        // Passes this enum's class to the shared ITypeEnum lookup.
        return ITypeEnum.getByNumber(number, TemplateDimMemScopeType.class);
    }
}
