/*
 * Describes the dimension types a plan uses. Each constant holds the number stored for it, the
 * entity its members live in and whether it is a main dimension. All types keep their members in
 * fpm_member except SUBJECT, which uses fpm_membersubject. getDimsionByNumber resolves a stored
 * number, treating any unknown non-null number as CUSTOM, and isMainDim relies on that lookup.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 维度类型：编号存于维度（fpm_dimension.basedata）与成员（dimtype），metadata 为成员的实体
 */
public enum DimsionEnums {
    ORG("Org", "fpm_member", true),
    PERIOD("Period", "fpm_member", true),
    SUBJECT("Subjects", "fpm_membersubject", true),
    CURRENCY("Currency", "fpm_member", true),
    METRIC("Metric", "fpm_member", true),
    SETLTMENT("SettleType", "fpm_member", false),
    COMPANY("Company", "fpm_member", false),
    CUSTOM("Custom", "fpm_member", false);

    private final String number;
    private final String metadata;
    /**
     * True for the five constants ORG through METRIC and false for the other three.
     */
    private final boolean mainDim;

    DimsionEnums(String number, String metadata, boolean mainDim) {
        this.number = number;
        this.metadata = metadata;
        this.mainDim = mainDim;
    }

    public String getNumber() {
        return number;
    }

    public String getMetadata() {
        return metadata;
    }

    /** The form that brings members in from the platform's base data: the tree data selector. */
    public String getImportMatedata() {
        // The same form for every constant; it does not depend on the dimension type.
        return "fpm_treedataselect";
    }

    public String getName() {
        switch (this) {
            case ORG:
                return ResManager.loadKDString("组织", "DimsionEnums_0", "tmc-fpm-common");
            case PERIOD:
                return ResManager.loadKDString("期间", "DimsionEnums_1", "tmc-fpm-common");
            case SUBJECT:
                return ResManager.loadKDString("计划科目", "DimsionEnums_2", "tmc-fpm-common");
            case CURRENCY:
                return ResManager.loadKDString("币种", "DimsionEnums_3", "tmc-fpm-common");
            case METRIC:
                return ResManager.loadKDString("度量", "DimsionEnums_4", "tmc-fpm-common");
            case SETLTMENT:
                return ResManager.loadKDString("结算方式", "DimsionEnums_5", "tmc-fpm-common");
            case COMPANY:
                return ResManager.loadKDString("往来单位", "DimsionEnums_6", "tmc-fpm-common");
            // Reached only by CUSTOM, since each other constant has its own case.
            default:
                return ResManager.loadKDString("自定义维度", "DimsionEnums_7", "tmc-fpm-common");
        }
    }

    /** The type with this number; any other number is a custom dimension's own code; null for none. */
    public static DimsionEnums getDimsionByNumber(String number) {
        // Null is the only input that yields null; past this check the method returns a constant.
        if (number == null) {
            return null;
        }
        for (DimsionEnums value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        // For example, "Subjects" returns SUBJECT, while "MyDim" returns CUSTOM. Matching is
        // case-sensitive, so "subjects" also returns CUSTOM.
        return CUSTOM;
    }

    /** Organisation, period, subject, currency and metric are the main dimensions of every plan. */
    public static boolean isMainDim(String number) {
        DimsionEnums value = getDimsionByNumber(number);
        // A null number gives false, and any unmatched number resolves to CUSTOM, whose flag is
        // false, so an unknown number is never a main dimension.
        return value != null && value.mainDim;
    }
}
